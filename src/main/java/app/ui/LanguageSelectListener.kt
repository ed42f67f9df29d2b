/*
 * Handles a tap in a language list. It closes the dialog and, if the chosen entry differs from the
 * current language, applies that entry as the app's locale. On Android 13 and later it goes
 * through the locale service from n_2 and then caches LocaleManager's app locales in
 * ScrollshotUtils, falling back to the system locales. Earlier versions store the choice in the
 * "cts" preferences and update the locale state held in n_2 under its lock.
 */
package app.ui

import android.app.LocaleManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.core.content.edit
import eu.belnevik.circletoshare.MainActivity
import e.j_2
import e.k_2
import e.n_2
import H.d_2

class LanguageSelectListener(
    private val choices: ArrayList<String?>,
    private val currentLanguage: String,
    private val activity: MainActivity
) : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // A null entry always counts as a change and is passed on as an empty string.
        if (choices[which] != currentLanguage) {
            if (Build.VERSION.SDK_INT < 33) {
                // Before Android 13 the choice is also kept in the app's preferences
                activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit {
                    putString("language", choices[which])
                }
            }
            val locales: d_2 = d_2.a(
                choices[which] ?: ""
            )
            val storageLocales = locales
            if (Build.VERSION.SDK_INT >= 33) {
                val localeManagerService: Any? = n_2.b()
                // When no service is returned, the locale is left as it was.
                if (localeManagerService != null) {
                    k_2.b(
                        localeManagerService,
                        j_2.a(locales.a.a.toLanguageTags())
                    )
                }
            } else if (storageLocales != n_2.h) {
                // Setting h and calling a() while holding n_2.m stops other threads from
                // interleaving with that update.
                synchronized(n_2.m) {
                    n_2.h = storageLocales
                    n_2.a()
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                val localeManager = activity.getSystemService(LocaleManager::class.java)
                if (localeManager != null) {
                    val localeList = localeManager.applicationLocales
                    val appLocales =
                        if (localeList.isEmpty) null else localeList
                    ScrollshotUtils.cachedLocales =
                        appLocales ?: localeManager.systemLocales
                }
            }
        }
    }

}
