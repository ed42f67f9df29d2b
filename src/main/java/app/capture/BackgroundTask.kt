/*
 * Runs one background job, picked by the taskId given at construction. The jobs are: prune old
 * cached shots, load the OCR engine, or launch the tile capture activity. (Tasks 2 to 5 were
 * androidx's profile-installer and app-locale steps under renamed names; the real androidx
 * ProfileInstaller and AppCompatDelegate run those themselves.)
 */
package app.capture

import android.content.Context
import app.ocr.OcrEngineLoader
import eu.belnevik.circletoshare.tile.TileCaptureActivity
import java.io.File

class BackgroundTask(val context: Context, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                // Deletes cached shots older than one hour
                val shotsDir = File(context.cacheDir, "shots")
                val now = System.currentTimeMillis()
                // The age limit is one hour in milliseconds. A file last modified 3,700,000 ms ago
                // is over the 3,600,000 limit and is deleted.
                val maxAge = 3600000L

                // listFiles returns null when the shots directory does not exist, so the safe call
                // turns that case into a no-op.
                shotsDir.listFiles()?.forEach { file ->
                    if (now - file.lastModified() > maxAge) {
                        file.delete()
                    }
                }
            }

            1 -> {
                // Failures are ignored
                try {
                    // The returned engine is discarded.
                    OcrEngineLoader.getEngine(context)
                } catch (_: Throwable) {}
            }

            else -> {
                // Any other taskId, including negative values, launches the tile capture
                // activity.
                TileCaptureActivity.launch(context)
            }
        }
    }
}
