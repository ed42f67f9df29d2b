package eu.belnevik.circletoshare.tile

import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.capture.BackgroundTask
import app.tile.TileAction
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

/**
 * The quick-settings tile. A click (after unlocking) starts TileCaptureActivity, which leaves the
 * shade to close before the screenshot service captures; the tile shows unavailable while the
 * service can't capture.
 */
class CaptureTileService : TileService() {
    private val ui = Handler(Looper.getMainLooper())

    override fun onStartListening() {
        super.onStartListening()
        ui.post(TileAction(this, 1))
    }

    override fun onClick() {
        unlockAndRun(TileAction(this, 0))
    }

    companion object {
        @JvmStatic
        fun runCapture(service: CaptureTileService) {
            val reason = ScreenshotAccessibilityService.whyNotReady(service)
            if (reason != null) {
                ScreenshotAccessibilityService.notify(service, reason)
            } else {
                BackgroundTask(service, 2).run()
            }
        }

        @JvmStatic
        fun runRefresh(service: CaptureTileService) {
            val tile = service.qsTile ?: return
            tile.state = if (ScreenshotAccessibilityService.whyNotReady(service) == null) Tile.STATE_INACTIVE else Tile.STATE_UNAVAILABLE
            tile.updateTile()
        }
    }
}
