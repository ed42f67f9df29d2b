/*
 * Shows the crop overlay (CropView2) for the accessibility service in an accessibility-overlay
 * window, keeps track of which overlay is current, and removes the window on cancel or once a
 * result is delivered.
 */
package eu.belnevik.circletoshare.capture

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import app.capture.ShareAction
import app.crop.CropView2
import app.crop.SnapBounds
import app.crop.TargetListener

object OverlayPresenter {
    /** The overlay on screen, or null. */
    var current: CropView2? = null
        private set
    private var bitmap: Bitmap? = null
    private var onGone: (() -> Unit)? = null

    fun isCurrentOverlay(service: ScreenshotAccessibilityService, view: CropView2): Boolean =
        current === view && ScreenshotAccessibilityService.instance === service

    /** Adds a new overlay showing [shot] with what [info] holds of it, replacing any earlier one. */
    internal fun show(service: ScreenshotAccessibilityService, shot: Bitmap, info: CaptureInfo, gone: () -> Unit): CropView2 {
        dismiss(service)
        val view = CropView2(service)
        current = view
        bitmap = shot
        onGone = gone
        view.onBackKey = { dismiss(service) }
        view.callbacks = object : TargetListener {
            override fun onCancel() = dismiss(service)
            override fun onDeliver(target: ShareAction?, cropRect: Rect?) {
                val picture = bitmap ?: return
                view.exportBitmap(picture, cropRect, target ?: ShareAction.SAVE, info.app,
                    { isCurrentOverlay(service, view) }) { error ->
                    if (error != null) Toast.makeText(service, error, Toast.LENGTH_LONG).show()
                    dismiss(service)
                }
            }
        }
        service.getSystemService(WindowManager::class.java).addView(view, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT))
        view.loadBitmap(shot, info.snap, false, info.text)
        return view
    }

    /** Hides the overlay while the app underneath is scrolled for "capture more". */
    fun hide() {
        current?.visibility = View.INVISIBLE
    }

    fun unhide() {
        current?.visibility = View.VISIBLE
    }

    /** Shows the grown picture in the current overlay. */
    fun reload(picture: Bitmap, snap: SnapBounds?) {
        val view = current ?: return
        bitmap = picture
        view.loadBitmap(picture, snap, false, null)
        view.visibility = View.VISIBLE
    }

    fun dismiss(service: ScreenshotAccessibilityService) {
        val view = current ?: return
        current = null
        bitmap = null
        runCatching { service.getSystemService(WindowManager::class.java).removeView(view) }
        onGone?.invoke()
        onGone = null
    }
}
