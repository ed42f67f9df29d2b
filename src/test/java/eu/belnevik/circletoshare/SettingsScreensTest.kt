/*
 * Robolectric tests for the settings screens, each checked through the application's "cts"
 * preferences, the file those screens write. MainActivity's capture-more switch, language button
 * and save folder picker are clicked, and the stored value or started intent is checked. Other
 * tests cover App's locale served through LocaleContextWrapper, the about dialog, the licenses
 * list, accepting the disclosure, and the app search in ScrollshotSettingsActivity.
 */
package eu.belnevik.circletoshare

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import app.ui.AboutDialogFragment
import app.ui.LocaleContextWrapper
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE; this is the same file the activities write, so the assertions read
     * exactly what they stored.
     */
    private val prefs = app.getSharedPreferences("cts", 0)

    @Test
    fun switchStoresPrefLanguageRowOpensLanguageScreenAndFolderIsStored() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.findViewById<MaterialSwitch>(R.id.swCaptureMore).performClick()
        assertTrue(prefs.getBoolean("capture_more", false))

        activity.findViewById<android.view.View>(R.id.btnLanguage).performClick()
        // nextStartedActivity takes the latest intent passed to startActivity, which for the
        // language row must open the system's per-app locale settings.
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The save folder: the picked document tree is stored under save_dir.
        activity.findViewById<android.view.View>(R.id.btnPickSaveDir).performClick()
        // The picker is started for a result; receiveResult then hands an OK result holding the
        // tree URI back to the activity, as the system picker would.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // The URI is percent-encoded, and the stored string must equal it character for character.
        val tree = "content://com.android.externalstorage.documents/tree/primary%3APictures%2FShots"
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
        assertEquals(tree, prefs.getString("save_dir", null))
    }

    @Test
    fun chosenLanguageIsServedToTheApp() {
        // The app locale is set first, and onCreate then runs again so App takes the new locale;
        // the wrapper's first locale must then have language "de".
        app.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags("de")
        (app as App).onCreate()
        assertEquals("de", LocaleContextWrapper(app).resources.configuration.locales[0].language)
    }

    @Test
    fun aboutDialogLicensesAndDisclosureOpen() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val about = AboutDialogFragment()
        // show() commits the fragment transaction asynchronously, so the looper is idled before
        // the dialog is checked.
        about.arguments = Bundle().apply { putString("feature", "COPY_TEXT") }
        about.show(activity.supportFragmentManager, "about")
        ShadowLooper.idleMainLooper()
        assertTrue(about.dialog!!.isShowing)

        val licenses = Robolectric.setupActivity(LicensesActivity::class.java)
        // The list must already hold at least one library row right after the activity starts.
        assertTrue(licenses.findViewById<android.widget.LinearLayout>(R.id.libsList).childCount > 0)

        val disclosure = Robolectric.setupActivity(DisclosureActivity::class.java)
        disclosure.findViewById<Button>(R.id.btn_disclosure_accept).performClick()
        // Accepting must both return RESULT_OK and store a11y_consent as true.
        assertEquals(Activity.RESULT_OK, shadowOf(disclosure).resultCode)
        assertTrue(prefs.getBoolean("a11y_consent", false))
    }

    @Test
    fun searchFiltersAppList() {
        // commit() writes synchronously, so the two packages are stored before the activity starts
        // and reads them.
        prefs.edit().putStringSet("scrollshot_apps", setOf("com.example.camera", "org.sample.notes")).commit()
        val activity = Robolectric.setupActivity(ScrollshotSettingsActivity::class.java)
        // The toggle starts loading the app list, and apps stays null until it is done. The loop
        // polls up to 200 times, 10 ms apart, idling the main looper so work posted back can run.
        activity.header.findViewById<android.view.View>(R.id.scrollshotAppsToggle).performClick()
        var waited = 0
        while (activity.apps == null && waited++ < 200) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // At least the two stored packages must be listed; installed apps may add more.
        assertTrue(activity.visibleApps.size >= 2)
        // The query has spaces around it and is in upper case, yet it must leave only the camera
        // package, so the filter is expected to trim the query and ignore case.
        activity.header.findViewById<EditText>(R.id.scrollshotAppsSearch).setText(" CAM ")
        assertEquals(listOf("com.example.camera"), activity.visibleApps.map { it.packageName })
    }
}
