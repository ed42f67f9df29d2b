/*
 * Drives the app's settings screen: it checks whether this app holds the assistant role and
 * whether the screenshot accessibility service is enabled and running, shows that status, and
 * binds switches, a slider and a color field to stored preferences. refreshSetup() is the hub;
 * onResume, gaining top-resumed state, the result callbacks and the bubble switch all call it, and
 * it re-posts itself every 1600 ms while a service is expected but not yet up. While it writes
 * stored values into the controls, updatingUi is true, so the change listeners skip persisting
 * those writes. Disclosure screens are offered from refreshSetup() according to stored consent
 * flags. The save folder label is checked against persisted URI permissions on a background
 * thread.
 */
package eu.belnevik.circletoshare

import androidx.core.view.WindowCompat

import androidx.core.view.ViewCompat

import app.accessibility.RowAccessibilityDelegate

import app.ui.ActionEntry
import app.ui.HideKeyboardOnFocusLost
import app.ui.NamedThreadFactory
import app.ui.QrColorWatcher
import app.ui.SanitizingInputFilter
import app.ui.ScrollshotUtils
import app.ui.SettingsObserver
import app.ui.SubmitOnEditorAction

import app.capture.ScreenshotStore

import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider

import androidx.appcompat.app.AppCompatActivity

import eu.belnevik.circletoshare.assist.AssistInteractionService
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.roundToInt

import com.google.android.material.color.MaterialColors

/**
 * Only disclosureOffered and the setup section's hand choice survive recreation, through
 * onSaveInstanceState; everything else is re-read from preferences by refreshSetup().
 */
class MainActivity : AppCompatActivity() {
    // Set while refreshSetup() syncs the controls, so their listeners skip
    // those programmatic changes
    var updatingUi = true
    /**
     * Built on a main-looper Handler, so its change callbacks arrive on the UI thread; it is
     * registered in onStart for OBSERVED_SETTINGS and unregistered in onStop.
     */
    private val settingsObserver = SettingsObserver(this, Handler(Looper.getMainLooper()))
    /**
     * The callback only refreshes. The bubble switch was already unchecked and bubble_enabled
     * stored as false before this intent was handed over, so the user has to turn the switch on
     * again after granting overlay permission.
     */
    private val overlayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ -> refreshSetup() }
    /**
     * On return, if a11y_consent is still not stored, the bubble switch is turned off. If it was
     * on, that runs its listener outside updatingUi, which stores bubble_enabled as false and
     * refreshes before the refresh below.
     */
    private val disclosureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        if (!getSharedPreferences("cts", Context.MODE_PRIVATE)
                .getBoolean("a11y_consent", false))
            findViewById<MaterialSwitch>(R.id.swBubble).isChecked = false
        refreshSetup()
    }
    private val disclosureTextLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ -> refreshSetup() }
    private val accessibilityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ -> refreshSetup() }
    /**
     * One background thread for the persisted-permission lookup in refreshSaveDirLabel(); it is
     * shut down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
    /**
     * A null uri, meaning nothing was picked, leaves the stored folder untouched.
     */
    private val folderLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) {
            // The picked tree only persists if we claim it
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Stored as a string under save_dir, which refreshSaveDirLabel() parses back.
            getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putString("save_dir", uri.toString()).apply()
            refreshSaveDirLabel()
        }
    }
    /**
     * True only while the accessibility service has a live instance; being enabled in settings is
     * not enough. guardServiceToggle() relies on this.
     */
    private val runningCheck = { ScreenshotAccessibilityService.instance != null }
    /**
     * Each entry gives a preference key prefix, the header row, chevron and body view ids, and an
     * action run after every expand or collapse and once at creation. Only triggers has a real
     * action: it refreshes the bubble summary, whose visibility depends on the body's state.
     */
    private val sections: List<ActionEntry> = listOf(
        ActionEntry("triggers", R.id.row_triggers, R.id.chev_triggers, R.id.scr_triggers) {
            updateBubbleLabel(this)
        },
        ActionEntry("crop", R.id.row_crop, R.id.chev_crop, R.id.scr_crop) {},
        ActionEntry("extras", R.id.row_extras, R.id.chev_extras, R.id.scr_extras) {},
        ActionEntry("experimental", R.id.row_experimental, R.id.chev_experimental,
                R.id.scr_experimental) {},
        ActionEntry("saving", R.id.row_saving, R.id.chev_saving, R.id.scr_saving) {},
        ActionEntry("about", R.id.row_about, R.id.chev_about, R.id.scr_about) {},
    )

    // A slider change that has not been pushed to the accessibility service yet
    var opacityChanged = false

    // Bumped on every save folder refresh, so a stale background result is ignored
    private var saveDirGeneration = 0

    // The disclosure is offered only once while the accessibility service stays enabled
    private var disclosureOffered = false

    // Whether the setup section was opened or closed by hand. Null follows the
    // setup state; reset whenever that state flips.
    private var setupOpenedByHand: Boolean? = null
    /**
     * Setup state seen on the previous refresh. It is null before the first refresh, so that
     * refresh clears setupOpenedByHand unless a saved state with a matching value was restored.
     */
    private var setupWasDone: Boolean? = null

    // Set while the stored color is written into the field
    var updatingQrColor = false

    // State for ScrollshotUtils.computeTimingState(), 0 while nothing is pending
    private var assistTimingState: Long = 0L
    private var a11yTimingState: Long = 0L

    /**
     * Recomputes both setup checks, updates the status texts and colors, decides whether the setup
     * section is expanded, may offer a disclosure screen, then loads every control from
     * preferences. It runs many times in a row; apart from the disclosure offer, which
     * disclosureOffered limits, each call only reads settings and overwrites view state.
     */
    fun refreshSetup() {
        val roleManager = getSystemService(RoleManager::class.java)
        // The role check comes first. When the role manager is absent or the role is not held, the
        // secure voice_interaction_service value is matched against this package name as a
        // substring.
        val hasDefaultAssistant = if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
            true
        } else {
            val defaultService = Settings.Secure.getString(contentResolver, "voice_interaction_service")
            defaultService != null && defaultService.contains(packageName)
        }
        val a11yEnabled = ScreenshotAccessibilityService.isListedAsEnabled(this)
        // A missing recognizer only matters once this app is the assistant; null and empty both
        // count as unset.
        val voiceRecUnset = if (hasDefaultAssistant) {
            val recognizer = Settings.Secure.getString(contentResolver, "voice_recognition_service")
            recognizer.isNullOrEmpty()
        } else {
            false
        }

        val nowMs = SystemClock.uptimeMillis()
        // computeTimingState gets the previous state, the uptime now, and whether the service is
        // expected but has no instance. It returns whether to treat the service as stopped, plus
        // the state to keep for the next call.
        val (assistStopped, newAssistTiming) = ScrollshotUtils.computeTimingState(
            assistTimingState, nowMs,
            hasDefaultAssistant && AssistInteractionService.instance == null
        )
        val (a11yStopped, newA11yTiming) = ScrollshotUtils.computeTimingState(
            a11yTimingState, nowMs,
            a11yEnabled && ScreenshotAccessibilityService.instance == null
        )

        // A service is expected but not running yet: look again shortly
        if (newAssistTiming != 0L && !assistStopped || newA11yTiming != 0L && !a11yStopped) {
            // && binds tighter than ||, so a retry is posted when either service is pending but
            // not yet judged stopped. Each call can post another, so polling repeats every 1600 ms
            // until both states are zero or stopped.
            window.decorView.postDelayed({ refreshSetup() }, 1600L)
        }
        assistTimingState = newAssistTiming
        a11yTimingState = newA11yTiming

        // Ready needs the role, an assistant service not judged stopped, and a recognizer set.
        val triggerReady = hasDefaultAssistant && !assistStopped && !voiceRecUnset
        // The order sets the priority: a stopped service is reported before a missing recognizer.
        // In the remaining case, the role is not held.
        val triggerStatus = when {
            assistStopped -> R.string.status_assistant_stopped
            voiceRecUnset -> R.string.status_assistant_missing_recognizer
            else -> R.string.status_assistant_not_default
        }
        with(findViewById<TextView>(R.id.txtAssistantStatus)) {
            setText(if (triggerReady) R.string.status_assistant_ok else triggerStatus)
            setTextColor(MaterialColors.getColor(this, if (triggerReady) R.attr.ctsGood else R.attr.ctsWarning))
        }

        // The voice input shortcut is shown only while the recognizer is what is missing.
        findViewById<View>(R.id.btnAssistantVoiceRec).visibility =
            if (voiceRecUnset) View.VISIBLE else View.GONE

        // Crop counts as ready when the accessibility service is enabled and not judged stopped.
        val cropReady = a11yEnabled && !a11yStopped

        val cropStatus = when {
            a11yStopped -> R.string.status_a11y_stopped
            else -> R.string.status_a11y_not_enabled
        }
        with(findViewById<TextView>(R.id.txtA11yStatus)) {
            setText(if (cropReady) R.string.status_a11y_ok else cropStatus)
            setTextColor(MaterialColors.getColor(this, if (cropReady) R.attr.ctsGood else R.attr.ctsWarning))
        }

        val setupDone = triggerReady && cropReady

        // A flip in overall readiness drops the hand choice, so the section goes back to following
        // the state.
        if (setupWasDone != setupDone) {
            setupOpenedByHand = null
        }
        setupWasDone = setupDone

        findViewById<TextView>(R.id.txtSetupSummary).text = getString(
            R.string.setup_summary_line,
            getString(if (triggerReady) R.string.setup_summary_assist_ok else R.string.setup_summary_assist_missing),
            getString(if (cropReady) R.string.setup_summary_crop_ok else R.string.setup_summary_crop_missing),
        )
        // A hand choice wins; otherwise the section is open while setup is incomplete. Example:
        // with nothing set up it is expanded. Once both checks pass, the flip clears any hand
        // choice and the section collapses.
        setSection(R.id.row_setup, R.id.chev_setup, R.id.setup_body, setupOpenedByHand ?: !setupDone)

        // Turning the accessibility service off clears disclosureOffered, so the disclosure can be
        // offered again the next time it is enabled.
        if (!a11yEnabled) disclosureOffered = false
        else {
            val prefs = getSharedPreferences("cts", Context.MODE_PRIVATE)
            // With the main consent stored, or the main disclosure already offered during this
            // enablement, only the text disclosure is still considered, and only when its consent
            // is missing and it was never asked.
            if (prefs.getBoolean("a11y_consent", false) || disclosureOffered) {
                val prefs = getSharedPreferences("cts", Context.MODE_PRIVATE)
                if (!prefs.getBoolean("a11y_text_consent", false)) {
                    val prefs = getSharedPreferences("cts", Context.MODE_PRIVATE)
                    if (!prefs.getBoolean("a11y_text_asked", false) && !disclosureOffered) {
                        disclosureOffered = true
                        disclosureTextLauncher.launch(
                            Intent(this, DisclosureActivity::class.java)
                                .putExtra("update", true))
                    }
                }
            } else {
                // Set before handing over the intent, so refreshes that run before the result
                // comes back, from onResume or the observer, do not offer it twice.
                disclosureOffered = true
                disclosureLauncher.launch(Intent(this, DisclosureActivity::class.java))
            }
        }

        // Everything below writes stored values into controls; the flag keeps their listeners from
        // storing those values back or re-entering refreshSetup().
        updatingUi = true
        val bubbleOn = ScrollshotUtils.getPrefs(this).getBoolean("bubble_enabled", false)
        findViewById<MaterialSwitch>(R.id.swBubble).isChecked = bubbleOn
        // While a user change is still pending, the slider is not reset to the stored value.
        if (!opacityChanged) {
            // Snap the stored opacity to the slider's 5% steps
            val opacity = ScrollshotUtils.getPrefs(this).getInt("bubble_opacity", 100)
            // Example: 63 gives (43/5 = 8.6), rounded to 9, so 9*5+20 = 65. 10 gives -2*5+20 = 10,
            // clamped to 20. Anything above 100 is clamped to 100.
            findViewById<Slider>(R.id.bubbleOpacity).value =
                (((opacity - 20) / 5f).roundToInt() * 5 + 20).coerceIn(20, 100).toFloat()
        }
        findViewById<View>(R.id.bubbleOpacityRow).visibility =
            if (bubbleOn) View.VISIBLE else View.GONE
        updateBubbleLabel(this)
        findViewById<MaterialSwitch>(R.id.swFreeform).isChecked =
            ScrollshotUtils.getPrefs(this).getBoolean("freeform_crop", true)
        findViewById<MaterialSwitch>(R.id.swSnap).isChecked =
            ScrollshotUtils.getPrefs(this).getBoolean("snap_to_edges", true)
        findViewById<MaterialSwitch>(R.id.swSnapToContent).isChecked =
            ScrollshotUtils.getSnapToContent(this, null)
        findViewById<MaterialSwitch>(R.id.swCaptureMore).isChecked =
            ScrollshotUtils.getPrefs(this).getBoolean("capture_more", false)
        findViewById<MaterialSwitch>(R.id.swSavePerApp).isChecked =
            ScrollshotUtils.getPrefs(this).getBoolean("save_per_app", false)
        // This also starts the background permission check for the save folder.
        refreshSaveDirLabel()
        val qrOn = ScrollshotUtils.getPrefs(this).getBoolean("qr_detect", true)
        findViewById<MaterialSwitch>(R.id.swQrAssist).isChecked = qrOn
        findViewById<View>(R.id.qrColorRow).visibility =
            if (qrOn) View.VISIBLE else View.GONE
        val copyTextOn = ScrollshotUtils.getPrefs(this).getBoolean("copy_text", false)
        findViewById<MaterialSwitch>(R.id.swCopyText).isChecked = copyTextOn
        findViewById<View>(R.id.copyTextFormatRow).visibility =
            if (copyTextOn) View.VISIBLE else View.GONE
        findViewById<MaterialSwitch>(R.id.swCopyMarkdown).isChecked =
            ScrollshotUtils.getPrefs(this).getBoolean("copy_text_markdown", true)
        updatingUi = false
    }

    /**
     * Tries each intent in the given order and stops at the first one that starts. Only
     * ActivityNotFoundException moves on to the next intent; other exceptions propagate. With no
     * intents, or none that resolve, the toast is shown.
     */
    fun startFirstAvailable(vararg intents: Intent) {
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                // try the next one
            }
        }
        Toast.makeText(this, R.string.toast_no_settings_app, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true when the toggle was refused because the accessibility service has no running
     * instance. In that case the switch is unchecked and the whyNotRunning text is shown.
     * Unchecking re-enters the switch's listener with checked set to false.
     */
    fun guardServiceToggle(sw: CompoundButton): Boolean {
        if (runningCheck()) return false
        sw.isChecked = false
        Toast.makeText(this, ScreenshotAccessibilityService.whyNotRunning(this), Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * With no stored folder, shows the default label. Otherwise it shows the folder's label at
     * once, then checks on the executor that a persisted permission for that URI still exists,
     * falling back to the default label if not.
     */
    fun refreshSaveDirLabel() {
        val prefs = getSharedPreferences("cts", Context.MODE_PRIVATE)
        val uri = prefs.getString("save_dir", null)?.let { Uri.parse(it) }
        val label = findViewById<TextView>(R.id.txtSaveDir)
        findViewById<View>(R.id.btnResetSaveDir).visibility = if (uri == null) View.GONE else View.VISIBLE
        // Each call takes a new generation, and a background result applies only if no later call
        // has started. Example: a check started as generation 3 finishes after a reset has bumped
        // the counter to 4, so its result is dropped.
        val generation = ++saveDirGeneration
        if (uri == null) {
            label.text = getString(R.string.save_dir_default)
            return
        }
        label.text = ScreenshotStore.folderLabel(uri) ?: ""
        // After onDestroy the executor is shut down, so the check is skipped and the label set
        // above stays.
        if (executor.isShutdown) return
        executor.execute {
            // The URI is compared for equality against every persisted grant; read and write
            // access are not checked separately.
            val granted = contentResolver.persistedUriPermissions.any { it.uri == uri }
            runOnUiThread {
                if (generation == saveDirGeneration && !granted) {
                    label.text = getString(R.string.save_dir_default)
                }
            }
        }
    }

    /**
     * Shows or hides the body and passes the header and chevron to ScrollshotUtils with the same
     * flag.
     */
    fun setSection(headId: Int, chevId: Int, bodyId: Int, expanded: Boolean) {
        findViewById<View>(bodyId).visibility = if (expanded) View.VISIBLE else View.GONE
        ScrollshotUtils.setChevronExpanded(
            findViewById<View>(headId), findViewById<View>(chevId), expanded
        )
    }

    /**
     * Restores saved state, inflates the layout, then wires every control. Values arrive later
     * from refreshSetup() in onResume; until then updatingUi is still true from its initial value,
     * so no switch listener stores anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disclosureOffered = savedInstanceState?.getBoolean("disclosure_offered") ?: false
        // These keys are written only when a hand choice exists, so their absence leaves null and
        // the section follows the setup state.
        if (savedInstanceState?.containsKey("setup_opened_by_hand") == true) {
            setupOpenedByHand = savedInstanceState.getBoolean("setup_opened_by_hand")
            setupWasDone = savedInstanceState.getBoolean("setup_was_done")
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        val scroll = findViewById<ScrollView>(R.id.rootScroll).also { it.setFocusableInTouchMode(true) }
        // Keep the focused field visible when the insets change, e.g. when the keyboard opens
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val focused = currentFocus
            if (focused != null) {
                // Posted so the request runs after the listener returns, using the whole focused
                // view as the rectangle.
                scroll.post { focused.requestRectangleOnScreen(Rect(0, 0, focused.width, focused.height)) }
            }
            // The insets are passed on unchanged.
            insets
        }

        findViewById<View>(R.id.row_setup).also {
            it.setOnClickListener {
                // The toggle reads the body's current visibility rather than any stored state.
                val show = findViewById<View>(R.id.setup_body).visibility != View.VISIBLE
                setSection(R.id.row_setup, R.id.chev_setup, R.id.setup_body, show)
                // A choice made by hand wins until the setup state changes
                setupOpenedByHand = show
            }
            ViewCompat.setAccessibilityDelegate(it, RowAccessibilityDelegate(1))
        }

        // A click toggles the body, stores the new state under <key>_expanded and runs the
        // action. At creation the stored state, expanded by default, is applied and the action
        // runs once; it runs after setSection because the triggers summary reads the body's
        // visibility.
        sections.forEach { s ->
            val row = findViewById<View>(s.headerId)
            ViewCompat.setAccessibilityDelegate(row, RowAccessibilityDelegate(1))
            row.setOnClickListener {
                val show = findViewById<View>(s.bodyId).visibility != View.VISIBLE
                setSection(s.headerId, s.chevronId, s.bodyId, show)
                getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                    .putBoolean("${s.key}_expanded", show).apply()
                s.action()
            }
            setSection(s.headerId, s.chevronId, s.bodyId,
                getSharedPreferences("cts", Context.MODE_PRIVATE).getBoolean("${s.key}_expanded", true))
            s.action()
        }

        // The fallback chain is default apps, then voice input, then the main settings screen.
        findViewById<Button>(R.id.btnSetupAssist).setOnClickListener {
            startFirstAvailable(
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                Intent(Settings.ACTION_SETTINGS))
        }
        findViewById<Button>(R.id.btnSetupVoiceInput).setOnClickListener {
            startFirstAvailable(
                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                Intent(Settings.ACTION_SETTINGS))
        }
        // Returning from accessibility settings refreshes the status.
        findViewById<Button>(R.id.btnSetupA11y).setOnClickListener {
            accessibilityLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // Each notice row gets a title, a raw text resource and a summary.
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow1),
            R.string.notice_title_1, R.raw.notice_1, R.string.notice_summary_1)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow2),
            R.string.notice_title_2, R.raw.notice_2, R.string.notice_summary_2)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow3),
            R.string.notice_title_3, R.raw.notice_3, R.string.notice_summary_3)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow6),
            R.string.notice_title_6, R.raw.notice_6, R.string.notice_summary_6)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow5),
            R.string.notice_title_5, R.raw.notice_5, R.string.notice_summary_5)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow7),
            R.string.notice_title_7, R.raw.notice_7, R.string.notice_summary_7)
        ScrollshotUtils.setupAccessibleButton(this, findViewById<View>(R.id.noticeRow4),
            R.string.notice_title_4, R.raw.notice_4, R.string.notice_summary_4)

        findViewById<Button>(R.id.btnSetupBattery).setOnClickListener {
            startFirstAvailable(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                Intent(Settings.ACTION_SETTINGS))
        }

        findViewById<Button>(R.id.btnSetupPostNotifications).also {
            // The per-app notification settings screen is wired only on API 33 and later; older
            // devices hide the button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.setOnClickListener {
                startFirstAvailable(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            } else it.visibility = View.GONE
        }

        // Turning the bubble on is refused when the accessibility service is not running or
        // overlay permission is missing. In the second case, the switch is unchecked and the
        // overlay permission screen for this package is requested. Turning it off is always
        // stored.
        findViewById<MaterialSwitch>(R.id.swBubble).also { it.setOnCheckedChangeListener { button, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            if (checked) {
                if (guardServiceToggle(button)) return@setOnCheckedChangeListener
                if (!Settings.canDrawOverlays(this)) {
                    button.isChecked = false
                    overlayLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                    return@setOnCheckedChangeListener
                }
            }
            // Also reached with false from the unchecks above, which re-enter this listener.
            ScreenshotAccessibilityService.setBubblePref(this, checked)
            // The refresh updates the opacity row's visibility and the triggers summary.
            refreshSetup()
        } }

        // The range is 20 to 100 in steps of 5, starting at 100 until refreshSetup() loads the
        // stored value.
        findViewById<Slider>(R.id.bubbleOpacity).also { s ->
            s.valueFrom = 20f
            s.valueTo = 100f
            s.stepSize = 5f
            s.value = s.valueTo
            s.setLabelFormatter { v -> "${v.roundToInt()}%" }
            // The opacity is pushed once the drag ends, not for every step
            s.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {}
                // Pushes the final value only if a user change happened during the drag.
                override fun onStopTrackingTouch(slider: Slider) {
                    if (opacityChanged) {
                        opacityChanged = false
                        ScreenshotAccessibilityService.setBubbleOpacity(
                            this@MainActivity, slider.value.roundToInt())
                    }
                }
            })
            // Only user moves outside a refresh mark a pending change; values set by
            // refreshSetup() do not.
            s.addOnChangeListener(Slider.OnChangeListener { _, _, fromUser ->
                if (!fromUser || updatingUi) return@OnChangeListener
                opacityChanged = true
            })
        }

        // Like the other plain switches, it only stores its own key.
        findViewById<MaterialSwitch>(R.id.swFreeform).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("freeform_crop", checked).apply()
        } }

        findViewById<MaterialSwitch>(R.id.swSnap).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("snap_to_edges", checked).apply()
        } }

        findViewById<MaterialSwitch>(R.id.swSnapToContent).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.setSnapToContent(this, checked)
        } }

        findViewById<MaterialSwitch>(R.id.swCaptureMore).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("capture_more", checked).apply()
        } }

        findViewById<View>(R.id.btnPickSaveDir).also {
            ViewCompat.setAccessibilityDelegate(it, RowAccessibilityDelegate(1))
            it.setOnClickListener { folderLauncher.launch(null) }
        }

        val saveDirRow = findViewById<View>(R.id.saveDirRow)
        ViewCompat.setAccessibilityDelegate(saveDirRow, RowAccessibilityDelegate(1))
        // Tapping the row shows the full label text in a long toast.
        saveDirRow.setOnClickListener {
            Toast.makeText(saveDirRow.context, findViewById<TextView>(R.id.txtSaveDir).text,
                Toast.LENGTH_LONG).show()
        }

        findViewById<View>(R.id.btnResetSaveDir).also { it.setOnClickListener {
            // Removing the key makes the label show the default folder and hides the reset button.
            getSharedPreferences("cts", Context.MODE_PRIVATE).edit().remove("save_dir").apply()
            refreshSaveDirLabel()
        } }

        findViewById<MaterialSwitch>(R.id.swSavePerApp).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("save_per_app", checked).apply()
        } }

        // Also shows or hides the color row to match.
        findViewById<MaterialSwitch>(R.id.swQrAssist).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("qr_detect", checked).apply()
            findViewById<View>(R.id.qrColorRow).visibility = if (checked) View.VISIBLE else View.GONE
        } }

        // The stored color is loaded into the field and preview before the watcher and listeners
        // are attached, so the initial setText reaches none of them.
        findViewById<EditText>(R.id.qrColorInput).also { input ->
            val preview = findViewById<View>(R.id.qrColorPreview)
            setupQrColorPreview(this, input, preview)

            // The sanitizing filter runs before any filter the field already has
            input.filters = arrayOf<InputFilter>(SanitizingInputFilter()) + input.filters

            input.addTextChangedListener(QrColorWatcher(this, preview))
            input.setOnEditorActionListener(SubmitOnEditorAction(this, input, preview))
            input.setOnFocusChangeListener(HideKeyboardOnFocusLost(this, input, preview))
        }

        findViewById<MaterialSwitch>(R.id.swCopyText).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("copy_text", checked).apply()
            findViewById<View>(R.id.copyTextFormatRow).visibility =
                if (checked) View.VISIBLE else View.GONE
        } }

        findViewById<MaterialSwitch>(R.id.swCopyMarkdown).also { it.setOnCheckedChangeListener { _, checked ->
            if (updatingUi) return@setOnCheckedChangeListener
            ScrollshotUtils.getPrefs(this).edit().putBoolean("copy_text_markdown", checked).apply()
        } }

        // Same text-disclosure intent as btnTextDisclosure and the automatic offer in
        // refreshSetup().
        findViewById<Button>(R.id.btnCopyTextConsent).setOnClickListener {
            disclosureTextLauncher.launch(Intent(this, DisclosureActivity::class.java)
                .putExtra("update", true))
        }

        findViewById<Button>(R.id.btnAppInfo).setOnClickListener {
            startFirstAvailable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }

        // On return, disclosureLauncher's callback runs the consent check again.
        findViewById<Button>(R.id.btnPrivacyDisclosure).setOnClickListener {
            disclosureLauncher.launch(Intent(this, DisclosureActivity::class.java))
        }

        findViewById<Button>(R.id.btnTextDisclosure).setOnClickListener {
            disclosureTextLauncher.launch(Intent(this, DisclosureActivity::class.java)
                .putExtra("update", true))
        }

        findViewById<View>(R.id.btnAccessibilityPrivacy).also {
            ViewCompat.setAccessibilityDelegate(it, RowAccessibilityDelegate(1))
            it.setOnClickListener {
                startFirstAvailable(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }

        // A null tag means no app-specific language and is shown as the system language string.
        val languageTag = ScrollshotUtils.getCurrentLanguageTag()
        findViewById<TextView>(R.id.txtLanguage).text =
            languageTag?.let { ScrollshotUtils.localeDisplayName(it) }
                ?: getString(R.string.appearance_language_system)

        findViewById<View>(R.id.btnLanguage).also {
            ViewCompat.setAccessibilityDelegate(it, RowAccessibilityDelegate(1))
            // Tries the per-app language screen first, then the system locale settings.
            it.setOnClickListener {
                startFirstAvailable(
                    Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:$packageName")),
                    Intent(Settings.ACTION_LOCALE_SETTINGS))
            }
        }
    }

    /**
     * Stops the background permission check. A result already queued through runOnUiThread may
     * still arrive, and it still passes through the generation check.
     */
    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen re-checks setup, which picks up changes made in the system
        // settings.
        refreshSetup()
    }

    /**
     * setup_was_done is saved as false when setupWasDone is null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("disclosure_offered", disclosureOffered)
        setupOpenedByHand?.let {
            outState.putBoolean("setup_opened_by_hand", it)
            outState.putBoolean("setup_was_done", setupWasDone == true)
        }
    }

    /**
     * Observed only while started; with notifyForDescendants false, only these exact URIs count.
     */
    override fun onStart() {
        super.onStart()
        OBSERVED_SETTINGS.forEach {
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(it), false, settingsObserver)
        }
    }

    override fun onStop() {
        // A single unregister call removes the observer from all of the URIs registered in
        // onStart.
        contentResolver.unregisterContentObserver(settingsObserver)
        // Push an opacity change that has not been sent yet
        if (opacityChanged) {
            opacityChanged = false
            ScreenshotAccessibilityService.setBubbleOpacity(
                this, findViewById<Slider>(R.id.bubbleOpacity).value.roundToInt())
        }
        super.onStop()
    }

    /**
     * Covers multi-window use, where the activity can become the top one without a new onResume.
     */
    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        if (isTopResumedActivity) refreshSetup()
    }

    companion object {
        /**
         * The secure settings whose changes affect the setup status: the assistant service, the
         * recognizer and the enabled accessibility services.
         */
        val OBSERVED_SETTINGS: List<String> = listOf(
            "voice_interaction_service",
            "voice_recognition_service",
            "enabled_accessibility_services",
        )

        // The summary is only shown while the triggers section is collapsed
        fun updateBubbleLabel(context: MainActivity) {
            val bubbleOn = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
                .getBoolean("bubble_enabled", false)
            val collapsed = context.findViewById<View>(R.id.scr_triggers).visibility != View.VISIBLE
            with(context.findViewById<TextView>(R.id.txtTriggersSummary)) {
                setText(if (bubbleOn) R.string.triggers_summary_bubble else R.string.triggers_summary_assistant)
                // INVISIBLE rather than GONE keeps the summary's space in the header when the
                // section opens.
                visibility = if (collapsed) View.VISIBLE else View.INVISIBLE
            }
        }

        /**
         * True for '#' and hex digits in either case, false for every other character.
         */
        fun isColorChar(c: Char): Boolean =
            c == '#' || c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

        /**
         * Fills the field with the stored color, defaulting to #FFCA28, and paints the preview as
         * an oval of that color.
         */
        fun setupQrColorPreview(activity: MainActivity, input: EditText, preview: View) {
            // Flag the programmatic text so it is not taken as user input
            activity.updatingQrColor = true
            input.setText(activity.getSharedPreferences("cts", Context.MODE_PRIVATE)
                .getString("qr_color", "#FFCA28") ?: "#FFCA28")
            activity.updatingQrColor = false
            preview.background = GradientDrawable().also { d ->
                d.shape = GradientDrawable.OVAL
                val color = ScrollshotUtils.getPrefs(activity)
                    .getString("qr_color", "#FFCA28")
                // A stored string that Color.parseColor cannot read falls back to the default
                // color instead of throwing.
                val colorInt = try {
                    Color.parseColor(color ?: "#FFCA28")
                } catch (e: IllegalArgumentException) {
                    Color.parseColor("#FFCA28")
                }
                d.setColor(colorInt)
            }
        }
    }
}
