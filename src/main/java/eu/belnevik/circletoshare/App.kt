/*
 * Wraps the base context in LocaleContextWrapper before any other setup runs, then on API 33 and
 * later stores the app's chosen locales in ScrollshotUtils.cachedLocales, using the system locales
 * when the app has none of its own.
 */
package eu.belnevik.circletoshare

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import app.ui.LocaleContextWrapper
import app.ui.ScrollshotUtils

class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleContextWrapper(base))
    }

    override fun onCreate() {
        super.onCreate()
        // LocaleManager exists only from API 33, so on older devices cachedLocales is never set
        // here.
        if (Build.VERSION.SDK_INT >= 33) {
            val localeManager = getSystemService(LocaleManager::class.java)
            if (localeManager != null) {
                ScrollshotUtils.cachedLocales =
                    localeManager.applicationLocales.takeIf { !it.isEmpty }
                        ?: localeManager.systemLocales
            }
        }
    }
}
