/*
 * Serves three callback interfaces for MainActivity. a(float) labels a slider value, b(Object)
 * handles an activity result according to action, and e(View, f0_2) pads a view for the system
 * bars and the keyboard. The action field is only read by b.
 */
package app.card;

import L.b0_2;
import L.f0_2;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

/** Callbacks for the main screen: activity result, slider labels, and insets. */
public final class MainActivityCallbacks
    implements L.o_2, F0.i_2, androidx.activity.result.b {
  public final int action;
  public final MainActivity activity;

  public MainActivityCallbacks(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public String a(float value) {
    // The label shows the whole number that ScrollshotUtil.roundToInt derives from the slider
    // value.
    Object[] args = new Object[] { ScrollshotUtil.roundToInt(value) };
    String label = this.activity.getString(R.string.scrollshot_max_segments_label, args);
    return label;
  }

  @Override
  public void b(Object o) {
    var activity = this.activity;
    switch (this.action) {
      // With action 2, RESULT_OK moves the user on to the system accessibility settings; any other
      // result turns off a running service and shows a toast.
      case 2 -> {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
        if (result.f == Activity.RESULT_OK) {
          activity.startFirstAvailable(
              new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else {
          ScreenshotAccessibilityService service =
              ScreenshotAccessibilityService.Companion.getInstance();
          if (service != null) {
            service.disableSelf();
            Toast.makeText(activity, R.string.a11y_cancelled, Toast.LENGTH_SHORT).show();
          }
        }
      }

      // Other actions react only to failure: a non-OK result disables a running service, while OK
      // does nothing.
      default -> {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) o;
        if (result.f != Activity.RESULT_OK) {
          ScreenshotAccessibilityService service =
              ScreenshotAccessibilityService.Companion.getInstance();
          if (service != null) {
            service.disableSelf();
            Toast.makeText(activity, R.string.a11y_cancelled, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
  }

  @Override
  public f0_2 e(View v, f0_2 insets) {
    b0_2 impl = insets.a;
    D.b systemBars = impl.f(647);
    D.b ime = impl.f(8);
    // Bottom padding takes the larger bottom inset, so a 48 px bar with a 900 px keyboard gives
    // 900 rather than padding for both.
    int bottom = Math.max(systemBars.d, ime.d);
    v.setPadding(systemBars.a, systemBars.b, systemBars.c, bottom);
    // The scroll is posted, not run at once, so it runs after this callback has set the new
    // padding.
    if (ime.d > 0) {
      // The keyboard is showing.
      v.post(new ScrollTask(activity, v, ime, 0));
    }
    // The insets are passed back unchanged.
    return insets;
  }
}
