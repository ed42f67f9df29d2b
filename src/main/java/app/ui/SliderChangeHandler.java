/*
 * Reacts to slider changes, with kind deciding what target is: the MainActivity for kind 0, or an
 * h1.l_2 for any other kind. The slider's float value is passed through Z0.a_2.E before use.
 * Nothing happens for either kind when z is false.
 */
package app.ui;

import com.google.android.material.slider.Slider;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import java.util.List;

/** Handles user changes of a slider. Kind 0 drives the bubble opacity (previewed on the running
 *  service while tracking, otherwise stored); any other kind passes the rounded value on. */
public final class SliderChangeHandler {
    public final int kind;
    public final Object target;

    public SliderChangeHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    public final void onSliderChanged(F0.h_2 sliderBase, float f, boolean z) {
        Object obj = this.target;
        int i = this.kind;
        Slider slider = (Slider) sliderBase;
        switch (i) {
            case 0:
                List list = MainActivity.ITEMS;
                if (z) {
                    MainActivity mainActivity = (MainActivity) obj;
                    // While the activity's tracking flag is set, the value goes only to a running
                    // service instance as a preview. If getInstance returns null, the change is
                    // dropped.
                    if (mainActivity.isTrackingOpacity) {
                        ScreenshotAccessibilityService instance = ScreenshotAccessibilityService.Companion.getInstance();
                        if (instance != null) {
                            instance.previewBubbleOpacity(Z0.a_2.E(f));
                        }
                    } else {
                        // Outside tracking, the value is passed with the activity to
                        // setBubbleOpacity.
                        ScreenshotAccessibilityService.Companion.setBubbleOpacity(mainActivity, Z0.a_2.E(f));
                    }
                }
                return;
            default:
                int i3 = ScrollshotSettingsActivity.REQUEST_CODE;
                if (z) {
                    Integer integer = Z0.a_2.E(f);
                    ((h1.l_2) obj).b(integer);
                    return;
                }
                return;
        }
    }
}
