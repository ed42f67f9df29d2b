/*
 * Runs one background job, picked by the taskId given at construction. The jobs are: prune old
 * cached shots, load the OCR engine, start a screenshot capture on a worker thread, move app
 * locales over, sync locales, or launch the tile capture activity. Task 2 only hands task 3 to a
 * new single-thread executor, so the capture starts off the calling thread. Task 4 sets
 * AppLocalesStorage.initialized after its locale step, on every API level.
 */
package app.capture

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.ocr.OcrEngineLoader
import localeutils.LocaleUtils
import localelist.LocaleListCompat
import localelist.LocaleListWrapper
import screenshots.CaptureListener
import screenshots.ScreenshotUtils
import applocales.AppLocalesStorage
import applocales.LanguageTagsApi
import applocales.LocaleManagerApi
import eu.belnevik.circletoshare.tile.TileCaptureActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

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

            2 -> {
                // Core size 0 and max 1 with an unbounded queue mean at most one worker thread
                // runs. With zero keep-alive, that thread ends as soon as it is idle.
                val executor = ThreadPoolExecutor(
                    0, 1, 0L, TimeUnit.MILLISECONDS,
                    LinkedBlockingQueue()
                )
                // Task 3 runs on that worker, not on the thread running this task.
                executor.execute(BackgroundTask(context, 3))
            }

            3 -> {
                val listener = CaptureListener()
                ScreenshotUtils.startCapture(context, listener, ScreenshotUtils.defaultOptions, false)
            }

            4 -> {
                // While the holder service is not yet enabled, empty system app locales
                // are filled from the locale tags before the service gets enabled
                if (Build.VERSION.SDK_INT >= 33) {
                    val holderComponent = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    val pm = context.packageManager
                    // Any state other than enabled, including the default state, runs the locale
                    // step below.
                    val state = pm.getComponentEnabledSetting(holderComponent)
                    if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val currentLocales = if (Build.VERSION.SDK_INT >= 33) {
                            val lm = AppLocalesStorage.getSystemLocaleManager()
                            if (lm != null) {
                                val sysLocales = LocaleManagerApi.getApplicationLocales(lm)
                                LocaleListCompat(LocaleListWrapper(sysLocales))
                            } else {
                                LocaleListCompat.EMPTY
                            }
                        } else {
                            AppLocalesStorage.storedLocales ?: LocaleListCompat.EMPTY
                        }
                        // Only an empty system locale list is filled. Locales the system already
                        // holds are left as they are.
                        if (currentLocales.impl.localeList.isEmpty) {
                            val tag = LocaleUtils.getDefaultLocaleTag(context)
                            // If the locale service is null, no locales are written, but the
                            // holder component is still enabled below.
                            val lm = context.getSystemService(Context.LOCALE_SERVICE)
                            if (lm != null) {
                                val localeList = LanguageTagsApi.parseLanguageTags(tag)
                                LocaleManagerApi.setApplicationLocales(lm, localeList)
                            }
                        }

                        // Once the component is enabled, later runs of task 4 skip this whole
                        // block. DONT_KILL_APP stops the change from killing the app process.
                        pm.setComponentEnabledSetting(
                            holderComponent,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
                // This is set whether the SDK check ran the locale step or skipped it.
                AppLocalesStorage.initialized = true
            }

            5 -> {
                AppLocalesStorage.syncLocales(context)
            }

            else -> {
                // Any taskId outside 0 to 5, including negative values, launches the tile capture
                // activity.
                TileCaptureActivity.launch(context)
            }
        }
    }
}
