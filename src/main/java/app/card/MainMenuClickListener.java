/*
 * Sends each main-screen button, by action code, to one MainActivity operation. These open URLs or
 * system settings, toggle the collapsible sections, gate accessibility setup behind the disclosure
 * screen, start an assist capture, ask the status bar to add the capture tile, or send a bug
 * report. Branches that depend on a service or stored state check it first and show a toast when
 * it is missing. Any code not matched, 11 or above included, opens the source code URL.
 */
package app.card;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.view.View;
import android.widget.Toast;

import eu.belnevik.circletoshare.DisclosureActivity;
import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.assist.AssistInteractionService;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;
import eu.belnevik.circletoshare.tile.CaptureTileService;

import ui.UiHelper;

/** Click listeners for the main menu buttons. */
public final class MainMenuClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public MainMenuClickListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    var activity = this.activity;
    switch (this.action) {
      case 0 -> UiHelper.openUrl(activity, 2131755337);
      case 1 -> UiHelper.openUrl(activity, 2131755334);
      case 2 -> {
        // The new state is the opposite of the current visibility. It is kept only in
        // activity.sectionExpanded, while case 3 saves its state to prefs.
        boolean expanded = activity.findViewById(2131231129).getVisibility() != View.VISIBLE;
        activity.sectionExpanded = expanded;
        activity.setSectionExpanded(2131231130, 2131231128, 2131231129, expanded);
      }
      case 3 -> {
        boolean expanded = activity.findViewById(2131231229).getVisibility() != View.VISIBLE;
        // The triggers state is saved before the views change, and refreshTriggers then runs on
        // the activity.
        activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
            .putBoolean("triggers_expanded", expanded).apply();
        activity.setSectionExpanded(2131231230, 2131231228, 2131231229, expanded);
        MainActivity.refreshTriggers(activity);
      }
      // Both intents go to startFirstAvailable, with the voice input settings first.
      case 4 -> activity.startFirstAvailable(
          new Intent("android.settings.VOICE_INPUT_SETTINGS"),
          new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"));
      case 5 -> activity.startFirstAvailable(new Intent("android.settings.LOCALE_SETTINGS"));
      case 6 -> {
        // Without stored consent the user must first go through DisclosureActivity, whose accept
        // button sets a11y_consent; with consent, the accessibility settings open directly.
        if (activity.getSharedPreferences("cts", Context.MODE_PRIVATE)
            .getBoolean("a11y_consent", false)) {
          activity.startFirstAvailable(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        } else {
          Intent intent = new Intent(activity, DisclosureActivity.class);
          activity.disclosureLauncher.N(intent);
        }
      }
      case 7 -> {
        // With no assist service instance the user gets a long toast instead of a capture session.
        AssistInteractionService service = AssistInteractionService.Companion.getInstance();
        if (service == null) {
          Toast.makeText(activity, 2131755124, Toast.LENGTH_LONG).show();
        } else {
          service.launchCaptureSession();
        }
      }
      case 8 -> {
        // serviceReady.a() must return a Boolean; when it is false, the toast text comes from
        // whyNotRunning.
        if (!(Boolean) activity.serviceReady.a()) {
          Toast.makeText(activity,
              ScreenshotAccessibilityService.Companion.whyNotRunning(activity),
              Toast.LENGTH_LONG).show();
        } else {
          StatusBarManager statusBarManager = activity.getSystemService(StatusBarManager.class);
          // A missing StatusBarManager reuses the service-not-running message.
          if (statusBarManager == null) {
            Toast.makeText(activity, R.string.service_not_running, Toast.LENGTH_LONG).show();
          } else {
            // The outcome arrives on the main executor as an Integer passed to
            // TileRequestCallback.
            statusBarManager.requestAddTileService(
                new ComponentName(activity, CaptureTileService.class),
                activity.getString(2131755325),
                Icon.createWithResource(activity, 2131165319),
                activity.getMainExecutor(),
                new TileRequestCallback(activity));
          }
        }
      }
      case 9 -> activity.startActivity(new Intent(activity, ScrollshotSettingsActivity.class));
      // Passes null as the body, unlike BugReportTask, which fills one in.
      case 10 -> UiHelper.sendBugReport(activity, null);
      default -> UiHelper.openUrl(activity, R.string.source_code_url);
    }
  }
}
