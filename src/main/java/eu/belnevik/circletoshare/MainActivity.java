/*
 * Drives the main settings screen. onCreate inflates the layout, restores a few flags from saved
 * state, and wires listeners to section headers, buttons, switches, the opacity slider and the QR
 * color field. refreshStatus is the central read path: it runs on every resume and whenever the
 * activity becomes top-resumed. It reads the assistant role, secure settings, service instances
 * and the "cts" shared preferences, then writes status texts, section expansion and control
 * states. Listener objects get this activity plus an index and share its flags, such as
 * refreshing, opacityChanging and updatingQrColor. onStart and onStop pair the registration and
 * removal of a content observer on three secure settings.
 */
package eu.belnevik.circletoshare;

import accessibility.ViewDelegate;

import activity.BaseActivity;

import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.C_2;

import app.card.ActivityContentObserver;
import app.card.ActivityHolder;
import app.card.CharacterInputFilter;
import app.card.ColorHexWatcher;
import app.card.DeferredTask;
import app.card.FocusSaveListener;
import app.card.MainActivityCallbacks;
import app.card.MainMenuClickListener;
import app.card.MainSwitchListener;
import app.card.ScrollshotUtil;
import app.card.SliderListener;
import app.card.SubmitEditorListener;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import compat.InsetsHelper;
import compat.ViewHelper;

import eu.belnevik.circletoshare.assist.AssistInteractionService;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

import model.ImageSize;

import tasks.IndexedRunnable;

import text.TextMatch;

import ui.ViewTools;

import util.UiUtil;

public final class MainActivity extends BaseActivity {
    /**
     * Secure setting names observed between onStart and onStop; refreshStatus also reads the first
     * two directly.
     */
    public static final List watchedSettings = Arrays.asList("voice_interaction_service", "voice_recognition_service",
            "enabled_accessibility_services");
    public final ActivityContentObserver settingsObserver;
    /**
     * Starts true, so it already reads true before the first refreshStatus; refreshStatus raises
     * it while pushing stored values into the controls and lowers it when done.
     */
    public boolean refreshing = true;
    public final ActivityResultLauncher screenshotLauncher;
    public final ActivityResultLauncher disclosureLauncher;
    public final DeferredTask serviceAvailability;
    /**
     * Set once the disclosure screen has been launched for the current enablement. It is kept
     * across recreation through saved state and cleared when the accessibility service is no
     * longer listed as enabled.
     */
    public boolean disclosureOffered;
    /**
     * Null means the checklist section's expansion follows setup completion; a non-null value
     * overrides that until setupDone flips. It is saved only when non-null, together with
     * setupWasDone.
     */
    public Boolean setupOpenedByHand;
    public Boolean setupWasDone;
    /**
     * Both prompt times come from SystemClock.uptimeMillis-based checks; refreshStatus passes each
     * back into isTapWithinWindow on the next call and stores the value it returns.
     */
    public long lastAssistPromptTime;
    public long lastAccessibilityPromptTime;
    /**
     * While true, refreshStatus leaves the slider value alone, and onStop commits the slider's
     * current value as the bubble opacity.
     */
    public boolean opacityChanging;
    /**
     * True only while loadQrColorInto writes the stored color into the input field.
     */
    public boolean updatingQrColor;

    /**
     * Both result launchers are registered during construction, each under its own "activity_rq#"
     * key because getAndIncrement yields a new number per registration; the two callbacks differ
     * only by index, 2 for screenshots and 3 for the disclosure.
     */
    public MainActivity() {
        // The settings observer delivers its change callbacks on the main thread through this
        // handler.
        Handler handler = new Handler(Looper.getMainLooper());
        this.settingsObserver = new ActivityContentObserver(this, handler);
        C_2 contract = new C_2(2);
        MainActivityCallbacks callback = new MainActivityCallbacks(this, 2);
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        this.screenshotLauncher = activityResultRegistry.register(key, this, contract, callback);
        C_2 contract1 = new C_2(2);
        MainActivityCallbacks callback1 = new MainActivityCallbacks(this, 3);
        String key1 = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        this.disclosureLauncher = activityResultRegistry.register(key1, this, contract1, callback1);
        this.serviceAvailability = new DeferredTask(1, this);
    }

    /**
     * Sets the hint text from whether the bubble is enabled, and shows the hint only while view
     * 2131231229 is not VISIBLE; otherwise INVISIBLE (4) hides it but keeps its layout space,
     * unlike GONE.
     */
    public static void updateBubbleHint(MainActivity mainActivity) {
        boolean bubbleEnabled = ScreenshotAccessibilityService.Companion.isBubbleEnabled(mainActivity);
        boolean triggersCollapsed = mainActivity.findViewById(2131231229).getVisibility() != 0;
        TextView hint = (TextView) mainActivity.findViewById(2131231231);
        hint.setText(bubbleEnabled ? 2131755332 : 2131755331);
        hint.setVisibility(triggersCollapsed ? 0 : 4);
    }

    /**
     * Accepts '#', digits and hex letters in either case. The upper bounds are exclusive because
     * ':' follows '9' and 'g'/'G' follow 'f'/'F'; for example, 'b' and 'B' pass while 'g' and ' '
     * fail.
     */
    public static final boolean isHexColorChar(char c) {
        if (c == '#' || ('0' <= c && c < ':')) {
            return true;
        }
        if (('a' <= c && c < 'g') || 'A' <= c && c < 'G') {
            return true;
        }
        return false;
    }

    /**
     * Paints the view with an oval (shape 1) filled with the stored QR color. A missing or null
     * stored value falls back to "#FFCA28", and a value Color.parseColor rejects, such as "#12",
     * reaches the same default through the catch.
     */
    public static final void applyQrColor(View view, MainActivity mainActivity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        int color;
        try {
            String stored = mainActivity.getSharedPreferences("cts", 0).getString("qr_color", "#FFCA28");
            color = Color.parseColor(stored == null ? "#FFCA28" : stored);
        } catch (IllegalArgumentException e) {
            color = Color.parseColor("#FFCA28");
        }
        drawable.setColor(color);
        view.setBackground(drawable);
    }

    /**
     * Writes the stored color, or the default when it is null, into the field with updatingQrColor
     * raised only around setText, then repaints the swatch, which rereads the preference itself.
     */
    public static final void loadQrColorInto(MainActivity mainActivity, EditText editText, View view) {
        mainActivity.updatingQrColor = true;
        String stored = mainActivity.getSharedPreferences("cts", 0).getString("qr_color", "#FFCA28");
        editText.setText(stored != null ? stored : "#FFCA28");
        mainActivity.updatingQrColor = false;
        applyQrColor(view, mainActivity);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a saved bundle, the disclosure counts as not yet offered.
        this.disclosureOffered = bundle != null ? bundle.getBoolean("disclosure_offered") : false;
        // Both setup flags are restored only when the hand-opened key exists, matching
        // onSaveInstanceState, which writes them only for a non-null setupOpenedByHand; otherwise
        // both stay null.
        if (bundle != null && bundle.containsKey("setup_opened_by_hand")) {
            this.setupOpenedByHand = bundle.getBoolean("setup_opened_by_hand");
            this.setupWasDone = bundle.getBoolean("setup_was_done");
        }
        // With the window drawing behind the system bars, the scroll view's insets listener
        // (callbacks index 0) is what receives the window insets.
        ViewTools.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        ScrollView scrollView = (ScrollView) findViewById(2131231101);
        scrollView.setFocusableInTouchMode(true);
        MainActivityCallbacks insetsListener = new MainActivityCallbacks(this, 0);
        WeakHashMap viewMap = ViewHelper.viewMap;
        InsetsHelper.setOnApplyWindowInsetsListener(scrollView, insetsListener);
        View checklistHeader = findViewById(2131231130);
        checklistHeader.setOnClickListener(new MainMenuClickListener(this, 2));
        ViewHelper.setAccessibilityDelegate(checklistHeader, new ViewDelegate(1));
        View triggersHeader = findViewById(2131231230);
        ViewHelper.setAccessibilityDelegate(triggersHeader, new ViewDelegate(1));
        triggersHeader.setOnClickListener(new MainMenuClickListener(this, 3));
        // The triggers section starts expanded unless the "triggers_expanded" preference is false.
        setSectionExpanded(2131231230, 2131231228, 2131231229,
                getSharedPreferences("cts", 0).getBoolean("triggers_expanded", true));
        // Must run after the triggers section is set up, because the hint reads the visibility of
        // body view 2131231229, which setSectionExpanded just assigned.
        updateBubbleHint(this);
        ((Button) findViewById(2131230827)).setOnClickListener(new MainMenuClickListener(this, 4));
        ((Button) findViewById(2131230838)).setOnClickListener(new MainMenuClickListener(this, 5));
        ((Button) findViewById(2131230825)).setOnClickListener(new MainMenuClickListener(this, 6));
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230941), 2131755147, 2131689472, 2131755140);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230943), 2131755148, 2131689473, 2131755141);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230945), 2131755149, 2131689474, 2131755142);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230949), 2131755152, 2131689477, 2131755145);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230948), 2131755151, 2131689476, 2131755144);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230950), 2131755153, 2131689478, 2131755146);
        ScrollshotUtil.bindAccessibleButton(this, findViewById(2131230947), 2131755150, 2131689475, 2131755143);
        ((Button) findViewById(2131230837)).setOnClickListener(new MainMenuClickListener(this, 7));
        View versionedButton = (Button) findViewById(2131230826);
        // The button gets a listener only on API level 33 and later; on older releases it is GONE
        // (8).
        if (Build.VERSION.SDK_INT >= 33) {
            versionedButton.setOnClickListener(new MainMenuClickListener(this, 8));
        } else {
            versionedButton.setVisibility(8);
        }
        ((MaterialSwitch) findViewById(2131231170)).setOnCheckedChangeListener(new MainSwitchListener(this, 0));
        // A range of 20 to 100 in steps of 5 gives 17 positions; starting at valueTo (100) keeps
        // the initial value on a step until refreshStatus loads the stored opacity.
        Slider opacitySlider = (Slider) findViewById(2131231139);
        opacitySlider.setValueFrom(20.0F);
        opacitySlider.setValueTo(100.0F);
        opacitySlider.setStepSize(5.0F);
        opacitySlider.setValue(opacitySlider.getValueTo());
        opacitySlider.setLabelFormatter(new MainActivityCallbacks(this, 1));
        ActivityHolder changeListener = new ActivityHolder(this);
        opacitySlider.s.add(changeListener);
        SliderListener touchListener = new SliderListener(0, this);
        opacitySlider.r.add(touchListener);
        ((MaterialSwitch) findViewById(2131231173)).setOnCheckedChangeListener(new MainSwitchListener(this, 1));
        ((MaterialSwitch) findViewById(2131231176)).setOnCheckedChangeListener(new MainSwitchListener(this, 2));
        ((MaterialSwitch) findViewById(2131231175)).setOnCheckedChangeListener(new MainSwitchListener(this, 3));
        ((MaterialSwitch) findViewById(2131231171)).setOnCheckedChangeListener(new MainSwitchListener(this, 4));
        View advancedHeader = findViewById(2131230835);
        ViewHelper.setAccessibilityDelegate(advancedHeader, new ViewDelegate(1));
        advancedHeader.setOnClickListener(new MainMenuClickListener(this, 9));
        ((MaterialSwitch) findViewById(2131231174)).setOnCheckedChangeListener(new MainSwitchListener(this, 5));
        EditText qrColorInput = (EditText) findViewById(2131231088);
        View qrColorSwatch = findViewById(2131231090);
        // Runs before the filters and the text watcher are attached, so the watcher does not see
        // this initial setText.
        loadQrColorInto(this, qrColorInput, qrColorSwatch);

        // Puts the hex character filter in front of the existing filters
        InputFilter[] filter = new InputFilter[] {new CharacterInputFilter()};
        InputFilter[] existingFilters = qrColorInput.getFilters();
        int length = existingFilters.length;
        // With two existing filters this builds a three-slot array: the hex filter at index 0 and
        // the existing ones copied to indexes 1 and 2.
        InputFilter[] combinedFilters = Arrays.copyOf(filter, 1 + length);
        System.arraycopy(existingFilters, 0, combinedFilters, 1, length);
        qrColorInput.setFilters(combinedFilters);

        // Typing, the editor action and focus changes each get a listener that holds the same
        // field and swatch.
        qrColorInput.addTextChangedListener(new ColorHexWatcher(qrColorSwatch, this));
        qrColorInput.setOnEditorActionListener(new SubmitEditorListener(this, qrColorInput, qrColorSwatch));
        qrColorInput.setOnFocusChangeListener(new FocusSaveListener(this, qrColorInput, qrColorSwatch));
        ((Button) findViewById(2131230836)).setOnClickListener(new MainMenuClickListener(this, 11));
        ((Button) findViewById(2131230832)).setOnClickListener(new MainMenuClickListener(this, 10));
        ((Button) findViewById(2131230834)).setOnClickListener(new MainMenuClickListener(this, 0));
        ((Button) findViewById(2131230833)).setOnClickListener(new MainMenuClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume recomputes the status, since settings and service states can change while
        // the activity is in the background.
        this.refreshStatus();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // setupWasDone is written as a primitive, so a null value is saved as false; both setup
        // keys are written only when setupOpenedByHand is set.
        outState.putBoolean("disclosure_offered", disclosureOffered);
        Boolean openedByHand = setupOpenedByHand;
        if (openedByHand != null) {
            outState.putBoolean("setup_opened_by_hand", openedByHand);
            outState.putBoolean("setup_was_done", Boolean.TRUE.equals(setupWasDone));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        for (String setting : (List<String>) watchedSettings) {
            // Registers the same observer for each secure setting URI, without notifications for
            // descendant URIs.
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(setting), false, settingsObserver);
        }
    }

    @Override
    public final void onStop() {
        // A single unregister call detaches the observer from all three URIs registered in
        // onStart.
        getContentResolver().unregisterContentObserver(settingsObserver);
        // If an opacity change is still marked in progress when the activity stops, the slider's
        // value, passed through roundToInt, is handed to setBubbleOpacity here.
        if (opacityChanging) {
            opacityChanging = false;
            ScreenshotAccessibilityService.Companion.setBubbleOpacity(this,
                    ScrollshotUtil.roundToInt(((Slider) findViewById(2131231139)).getValue()));
        }
        super.onStop();
    }

    @Override
    public final void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);
        // Gaining top-resumed status triggers a refresh; losing it does nothing.
        if (isTopResumed) {
            this.refreshStatus();
        }
    }

    /**
     * Tries the intents in the given order and stops at the first one an activity handles;
     * ActivityNotFoundException moves on to the next. If none starts, including when no intents
     * are passed, a short toast (length 0) is shown.
     */
    public final void startFirstAvailable(Intent... intents) {
        for (Intent intent : intents) {
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
            }
        }
        Toast.makeText(this, 2131755123, 0).show();
    }

    /**
     * Returns false when serviceAvailability reports true. Otherwise it unchecks the given switch,
     * shows a long toast (length 1) with the reason from whyNotRunning, and returns true.
     */
    public final boolean rejectIfNotRunning(CompoundButton compoundButton) {
        if (((Boolean) this.serviceAvailability.get()).booleanValue()) {
            return false;
        }
        compoundButton.setChecked(false);
        Toast.makeText(this, ScreenshotAccessibilityService.Companion.whyNotRunning(this), 1).show();
        return true;
    }

    public final void setSectionExpanded(int headerId, int arrowId, int bodyId, boolean expanded) {
        // The body is either VISIBLE (0) or GONE (8); the header and arrow state are left to
        // ViewTools.setExpanded.
        this.findViewById(bodyId).setVisibility(expanded ? 0 : 8);
        View header = this.findViewById(headerId);
        View arrow = this.findViewById(arrowId);
        ViewTools.setExpanded(header, arrow, expanded);
    }

    public final void refreshStatus() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        boolean assistantSelected;
        // The assistant counts as selected when the role manager reports the assistant role held.
        // Otherwise, or without a role manager, it counts as selected when the
        // voice_interaction_service setting contains this package name; a null setting means not
        // selected.
        if (roleManager == null || !roleManager.isRoleHeld("android.app.role.ASSISTANT")) {
            String interactionService = Settings.Secure.getString(getContentResolver(), "voice_interaction_service");
            if (interactionService != null) {
                assistantSelected = TextMatch.contains(interactionService, getPackageName(), false);
            } else {
                assistantSelected = false;
            }
        } else {
            assistantSelected = true;
        }
        ScreenshotAccessibilityService.Companion companion = ScreenshotAccessibilityService.Companion;
        boolean listedAsEnabled = companion.isListedAsEnabled(this);
        boolean noRecognition;
        // Missing recognition is checked only for a selected assistant; a null or empty
        // voice_recognition_service value counts as missing.
        if (assistantSelected) {
            String recognitionService = Settings.Secure.getString(getContentResolver(), "voice_recognition_service");
            noRecognition = recognitionService == null || recognitionService.length() == 0;
        } else {
            noRecognition = false;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        // Each check passes whether the service is selected or listed but has no live instance,
        // plus the stored time from the previous call; the returned pair holds the stalled flag
        // and the time to keep.
        ImageSize assistState = ScrollshotUtil.isTapWithinWindow(
                assistantSelected && AssistInteractionService.Companion.getInstance() == null,
                lastAssistPromptTime, uptimeMillis);
        boolean assistStalled = (Boolean) assistState.first;
        long assistStalledSince = ((Number) assistState.second).longValue();
        ImageSize accessibilityState = ScrollshotUtil.isTapWithinWindow(
                listedAsEnabled && companion.getInstance() == null,
                lastAccessibilityPromptTime, uptimeMillis);
        boolean accessibilityStalled = (Boolean) accessibilityState.first;
        long accessibilityStalledSince = ((Number) accessibilityState.second).longValue();
        // A service is still within its grace period: check again shortly
        if (assistStalledSince != 0L && !assistStalled || accessibilityStalledSince != 0L && !accessibilityStalled) {
            getWindow().getDecorView().postDelayed(new IndexedRunnable(4, this), 1600L);
        }
        // The returned times are stored so the next refresh, including the one posted 1600 ms
        // later, continues from them.
        lastAssistPromptTime = assistStalledSince;
        lastAccessibilityPromptTime = accessibilityStalledSince;
        // Ready needs selection, no stall and a recognition service. For example, selected, not
        // stalled, with recognition missing: not ready, and the text is 2131755301, because the
        // stall check comes first and fails.
        boolean assistReady = assistantSelected && !assistStalled && !noRecognition;
        int assistStatusText = assistStalled ? 2131755304 : noRecognition ? 2131755301 : 2131755302;
        TextView assistStatus = (TextView) findViewById(2131231165);
        assistStatus.setText(assistReady ? 2131755303 : assistStatusText);
        int defaultColorAttr = 2130903267;
        // Ready statuses take their color from attribute 2130903292, all others from 2130903267.
        assistStatus.setTextColor(UiUtil.resolveColor(assistStatus, assistReady ? 2130903292 : 2130903267));
        View recognitionRow = findViewById(2131231245);
        int gone = 8;
        // The recognition row shows only while recognition is missing.
        recognitionRow.setVisibility(noRecognition ? 0 : 8);
        // The accessibility line has no recognition condition: ready means listed as enabled and
        // not stalled, the same test that accessibilityDone repeats below.
        boolean accessibilityReady = listedAsEnabled && !accessibilityStalled;
        int accessibilityStatusText = accessibilityStalled ? 2131755308 : 2131755306;
        TextView accessibilityStatus = (TextView) findViewById(2131231164);
        accessibilityStatus.setText(accessibilityReady ? 2131755307 : accessibilityStatusText);
        accessibilityStatus.setTextColor(UiUtil.resolveColor(accessibilityStatus,
                accessibilityReady ? 2130903292 : defaultColorAttr));
        boolean accessibilityDone = listedAsEnabled && !accessibilityStalled;
        boolean setupDone = assistReady && accessibilityDone;
        // Any change in setupDone, including the first call while setupWasDone is null, drops a
        // hand-made expansion choice. A choice restored alongside a matching setupWasDone survives
        // recreation.
        if (!Boolean.valueOf(setupDone).equals(setupWasDone)) {
            setupOpenedByHand = null;
        }
        setupWasDone = setupDone;
        ((TextView) findViewById(2131231131))
                .setText(getString(2131755292, getString(assistReady ? 2131755294 : 2131755293),
                        getString(accessibilityDone ? 2131755296 : 2131755295)));
        Boolean openedByHand = setupOpenedByHand;
        // With no hand-made choice, the checklist opens while setup is incomplete and collapses
        // once it is done.
        setSectionExpanded(2131231130, 2131231128, 2131231129,
                openedByHand != null ? openedByHand.booleanValue() : !setupDone);
        // Leaving the enabled list clears disclosureOffered, so the disclosure can launch again
        // after re-enabling. While enabled without the "a11y_consent" preference, it launches only
        // when the flag is still false, and the flag survives recreation.
        if (!listedAsEnabled) {
            disclosureOffered = false;
        } else if (!getSharedPreferences("cts", 0).getBoolean("a11y_consent", false) && !disclosureOffered) {
            disclosureOffered = true;
            Intent intent = new Intent(this, DisclosureActivity.class);
            disclosureLauncher.launch(intent);
        }
        // Raised around the programmatic setChecked and setValue calls below, so code that reads
        // it can tell them apart from user changes.
        refreshing = true;
        boolean bubbleEnabled = companion.isBubbleEnabled(this);
        ((MaterialSwitch) findViewById(2131231170)).setChecked(bubbleEnabled);
        // A slider mid-change keeps its value instead of jumping back to the stored opacity.
        if (!opacityChanging) {
            ((Slider) findViewById(2131231139)).setValue(companion.getBubbleOpacity(this));
        }
        // This view is shown only while the bubble is enabled; the hint is recomputed because its
        // text depends on the same state.
        findViewById(2131230841).setVisibility(bubbleEnabled ? 0 : 8);
        updateBubbleHint(this);
        ((MaterialSwitch) findViewById(2131231173))
                .setChecked(getSharedPreferences("cts", 0).getBoolean("freeform_crop", true));
        ((MaterialSwitch) findViewById(2131231176))
                .setChecked(getSharedPreferences("cts", 0).getBoolean("snap_to_edges", true));
        ((MaterialSwitch) findViewById(2131231175)).setChecked(ScrollshotUtil.isSnapToContentEnabled(this, null));
        ((MaterialSwitch) findViewById(2131231171))
                .setChecked(getSharedPreferences("cts", 0).getBoolean("capture_more", false));
        // The stored defaults differ: freeform_crop, snap_to_edges and qr_detect default to on,
        // capture_more to off; the QR color row's visibility follows qr_detect.
        boolean qrDetect = getSharedPreferences("cts", 0).getBoolean("qr_detect", true);
        ((MaterialSwitch) findViewById(2131231174)).setChecked(qrDetect);
        findViewById(2131231089).setVisibility(qrDetect ? 0 : gone);
        // Lowered last, after every programmatic control update above.
        refreshing = false;
    }
}
