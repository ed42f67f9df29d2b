/*
 * Saves each main-screen switch to the cts prefs by action code and updates the views that depend
 * on it. No pref is written while activity.refreshing is true, so setting switches from stored
 * state does not write back. Switches that need the accessibility service call
 * activity.rejectIfNotRunning only when turning on, and skip the change when it returns true.
 * Turning on scrollshot capture also adds an ExperimentalNoticeFragment.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

/** Checked-change listeners for the main menu switches. */
public final class MainSwitchListener implements CompoundButton.OnCheckedChangeListener {
  public final int action;
  public final MainActivity activity;

  public MainSwitchListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    boolean turningOn = false;
    var activity = this.activity;
    switch (this.action) {
      case 0 -> {
        // Because of short-circuiting, turning off never calls rejectIfNotRunning; turning on
        // saves the bubble pref and shows the areas section only when that call returns false.
        if (!activity.refreshing && (!checked || !activity.rejectIfNotRunning(button))) {
          ScreenshotAccessibilityService.Companion.setBubblePref(activity, checked);
          activity.findViewById(R.id.areas_section).setVisibility(
              checked ? View.VISIBLE : View.GONE);
        }
      }
      case 1 -> {
        if (!activity.refreshing) {
          activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
              .putBoolean("freeform_crop", checked).apply();
        }
      }

      case 2 -> {
        if (!activity.refreshing) {
          activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
              .putBoolean("snap_to_edges", checked).apply();
        }
      }

      case 3 -> {
        if (!activity.refreshing && (!checked || !activity.rejectIfNotRunning(button))) {
          activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
              .putBoolean("snap_to_content", checked).apply();
        }
      }

      case 4 -> {
        if (!activity.refreshing) {
          if (checked) {
            SharedPreferences prefs
                = activity.getSharedPreferences("cts", Context.MODE_PRIVATE);
            // turningOn is true only when capture_more was stored as false, so checking a switch
            // that is already on shows no notice.
            turningOn = !prefs.getBoolean("capture_more", false);
          }

          // Turning off, or an already stored true, skips the service check; a rejected turn-on
          // saves nothing.
          if (!turningOn || !activity.rejectIfNotRunning(button)) {
            if (turningOn) {
              androidx.fragment.app.G fm =
                  ((androidx.fragment.app.s_2) activity.x.g).i;
              // When fm.L() is true the switch is unchecked and nothing is saved here;
              // setChecked(false) fires this listener again with checked false, which stores
              // capture_more as false.
              if (fm.L()) {
                button.setChecked(false);
                return;
              }
              // The notice is added only while fm.B returns null for this tag, the same tag the
              // add uses.
              if (fm.B("experimental_notice:SCROLLSHOT") == null) {
                var fragment = new ExperimentalNoticeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("feature", "SCROLLSHOT");
                fragment.G(bundle);
                fragment.j0 = false;
                fragment.k0 = true;
                androidx.fragment.app.a_2 backStackRecord = new androidx.fragment.app.a_2(fm);
                backStackRecord.o = true;
                backStackRecord.d(0, fragment,
                    "experimental_notice:SCROLLSHOT", 1);
                if (backStackRecord.g) {
                  throw new IllegalStateException(
                      "This transaction is already being added to the back stack");
                }
                backStackRecord.p.y(backStackRecord, false);
              }
            }

            // capture_more is saved whether or not the notice was added.
            activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
                .putBoolean("capture_more", checked).apply();
          }
        }
      }

      default -> {
        // The color row follows the switch even during a refresh; only the qr_detect write waits
        // until refreshing is false.
        activity.findViewById(R.id.qr_color_row).setVisibility(
            checked ? View.VISIBLE : View.GONE);
        if (!activity.refreshing) {
          activity.getSharedPreferences("cts", Context.MODE_PRIVATE).edit()
              .putBoolean("qr_detect", checked).apply();
        }
      }
    }
  }
}
