/*
 * Holds six small actions behind a(), chosen by action, with target cast to whatever type that
 * case expects. They open the issues page for a hosted fragment, check accessibility readiness,
 * stop an animation, read a stop flag, report the activity fully drawn, or ask
 * ScrollCapture.wantsHandles. The return value differs by case (Unit, Boolean, null or a delegated
 * result), so callers must know which action they built.
 */
package app.card;

import android.content.Context;
import android.graphics.drawable.AnimatedImageDrawable;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;
import eu.belnevik.circletoshare.capture.ScrollCapture;
import kotlin.Unit;

import app.scan.StopFlag;
import ui.UiHelper;

public final class DeferredTask implements g1.a_2 {
  public final int action;
  public final Object target;

  public DeferredTask(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override
  public final Object a() {
    return switch (this.action) {
      case 0 -> {
        androidx.fragment.app.s_2 host = ((ExperimentalNoticeFragment) this.target).x;
        e.h_2 activity = host == null ? null : host.f;
        if (activity != null) {
          UiHelper.openUrl(activity, R.string.project_issues_url);
        }
        yield Unit.INSTANCE;
      }
      case 1 -> {
        ScreenshotAccessibilityService service = ScreenshotAccessibilityService.Companion.getInstance();
        var activity = (MainActivity) this.target;
        // True only when a service instance exists and a11y_consent is stored as true; with a null
        // service the prefs are never read.
        boolean consented = service != null
            && activity.getSharedPreferences("cts", Context.MODE_PRIVATE)
                .getBoolean("a11y_consent", false);
        yield consented;
      }
      case 2 -> {
        ((AnimatedImageDrawable) this.target).stop();
        yield Unit.INSTANCE;
      }
      // Reads the flag each time, so repeated calls see its latest value.
      case 3 -> ((StopFlag) this.target).cancelled;
      case 4 -> {
        ((e.h_2) this.target).reportFullyDrawn();
        yield null;
      }
      default -> ScrollCapture.wantsHandles((ScrollCapture) this.target);
    };
  }
}
