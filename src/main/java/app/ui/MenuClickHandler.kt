/*
 * Routes a click on the main screen to one of several actions picked by the integer `action` code,
 * each run against the hosting `MainActivity`. The actions are: toggling a collapsible section,
 * opening links or feedback, a language dialog, the licences screen, system settings screens, the
 * accessibility disclosure flow, an assist capture session, a quick-settings tile request, the
 * scrollshot settings, and choosing or clearing the save folder. Picker and disclosure results
 * arrive through the activity's launchers, not here. The save folder is kept under "save_dir" in
 * the "cts" preferences, which `refreshSaveDir` is asked to re-read after a change.
 */
package app.ui

import android.app.StatusBarManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.Toast
import app.capture.ScreenshotStore
import eu.belnevik.circletoshare.DisclosureActivity
import eu.belnevik.circletoshare.LicensesActivity
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.ScrollshotSettingsActivity
import eu.belnevik.circletoshare.assist.AssistInteractionService
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService
import eu.belnevik.circletoshare.tile.CaptureTileService

class MenuClickHandler(val activity: MainActivity, val action: Int) :
    View.OnClickListener {
    /**
     * Builds a handler fixed to action 12, the save-folder picker.
     */
    constructor(activity: MainActivity, target: View) : this(activity, 12)

    override fun onClick(view: View) {
        val host = activity
        when (action) {
            0 -> {
                // Visibility 0 is `View.VISIBLE`, so the new state is the reverse of what is shown
                // now: a visible section body collapses, and a hidden or gone one expands. The
                // flag is stored on the activity before the three views are updated.
                val expanded = !(host.findViewById<View>(2131231165).visibility == 0)
                host.sectionExpanded = expanded
                host.setSectionExpanded(2131231166, 2131231164, 2131231165, expanded)
            }
            1 -> {
                ScrollshotUtils.sendFeedbackEmail(host, null)
            }
            2 -> {
                ScrollshotUtils.openUrl(host, 2131755379)
            }
            3 -> {
                ScrollshotUtils.openUrl(host, 2131755376)
            }
            4 -> {
                // The same `list` is used for the labels, the listener and the preselected index,
                // so a chosen position maps straight back to its tag.
                val list = ScrollshotUtils.getSupportedLanguageList()
                val current = ScrollshotUtils.getCurrentLanguageTag()
                val builder = t0.b(host)
                val params = builder.g as e.b
                params.d = params.a.getText(2131755164)
                // Tags without a display name get a generic label
                val names = list.map { tag ->
                    tag?.let { ScrollshotUtils.localeDisplayName(it) }
                        ?: host.getString(2131755165)
                }
                params.j = names.toTypedArray()
                params.l = LanguageSelectListener(list, current, host)
                // If the current tag is not in the list, `indexOf` gives -1.
                params.n = list.indexOf(current)
                params.m = true
                params.h = params.a.getText(android.R.string.cancel)
                builder.a().show()
            }
            5 -> {
                host.startActivity(Intent(host, LicensesActivity::class.java))
            }
            6 -> {
                // The voice-input screen is passed first and the default-apps screen second.
                host.openSettings(
                    Intent("android.settings.VOICE_INPUT_SETTINGS"),
                    Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS")
                )
            }
            7 -> {
                host.openSettings(Intent("android.settings.LOCALE_SETTINGS"))
            }
            8 -> {
                // There are three cases. With consent but no text consent, the disclosure opens in
                // update mode. With both consents, accessibility settings open. With no consent,
                // the full disclosure opens first.
                if (ScrollshotUtils.getPrefs(host).getBoolean("a11y_consent", false) && !ScrollshotUtils.getPrefs(
                        host
                    ).getBoolean("a11y_text_consent", false)
                ) {
                    val intent = Intent(host, DisclosureActivity::class.java)
                    intent.putExtra("update", true)
                    host.disclosureUpdateLauncher.launch(intent)
                } else if (ScrollshotUtils.getPrefs(host).getBoolean("a11y_consent", false)) {
                    host.openSettings(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                } else {
                    val intent2 = Intent(host, DisclosureActivity::class.java)
                    host.disclosureLauncher.launch(intent2)
                }
            }
            9 -> {
                val instance = AssistInteractionService.getInstance()
                // With no running assist service instance, a long toast replaces the capture
                // session.
                if (instance == null) Toast.makeText(
                    host,
                    2131755129,
                    1
                ).show() else instance.launchCaptureSession()
            }
            10 -> {
                // The tile is only offered while the accessibility service runs; otherwise
                // `whyNotRunning` supplies the toast text.
                if (!(host.accessibilityRunning.invoke() as Boolean)) Toast.makeText(
                    host,
                    ScreenshotAccessibilityService.whyNotRunning(host),
                    1
                ).show() else {
                    val systemService = host.getSystemService(
                        StatusBarManager::class.java
                    )
                    // `getSystemService` can return null. When it does not, the add-tile result is
                    // delivered on the main executor to `ResultToastConsumer`.
                    if (systemService == null) Toast.makeText(
                        host,
                        2131755363,
                        1
                    ).show() else systemService.requestAddTileService(
                        ComponentName(host, CaptureTileService::class.java),
                        host.getString(2131755365),
                        Icon.createWithResource(host, 2131165319),
                        host.mainExecutor,
                        ResultToastConsumer(host)
                    )
                }
            }
            11 -> {
                host.startActivity(Intent(host, ScrollshotSettingsActivity::class.java))
            }
            12 -> {
                // Open the folder picker at the saved folder, or at Pictures by default
                val sharedPreferences = host.getSharedPreferences("cts", 0)
                val saved = sharedPreferences.getString("save_dir", null as String?)
                // If the stored URI cannot be turned into a root document, `runCatching` yields
                // null, so a broken value falls back to the default instead of throwing.
                val uri = if (saved != null) {
                    runCatching { ScreenshotStore.rootDocumentUri(Uri.parse(saved)) }
                        .getOrNull()
                } else {
                    null
                }
                var startUri = uri
                if (uri == null) {
                    startUri = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:Pictures"
                    )
                }
                // If no app can handle the folder picker, the user gets a long toast instead of a
                // crash.
                try {
                    host.saveDirPicker.launch(startUri)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(host, 2131755289, 1).show()
                }
            }
            13 -> {
                // Drop the chosen folder and go back to the default one
                val sharedPreferences = host.getSharedPreferences("cts", 0)
                val savedDir = sharedPreferences.getString("save_dir", null as String?)
                if (savedDir != null) {
                    // Flags 3 are the read and write grant bits. Any failure, for example a grant
                    // that is already gone, is ignored so the reset still goes through.
                    runCatching {
                        host.contentResolver.releasePersistableUriPermission(
                            Uri.parse(
                                savedDir
                            ), 3
                        )
                    }
                }
                val sharedPreferences2 = host.getSharedPreferences("cts", 0)
                // Putting null for a key removes it from `SharedPreferences`, and `refreshSaveDir`
                // then shows the default folder.
                sharedPreferences2.edit().putString("save_dir", null as String?).apply()
                host.refreshSaveDir()
            }
            else -> ScrollshotUtils.openUrl(host, 2131755378)
        }
    }
}
