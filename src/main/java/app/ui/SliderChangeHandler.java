/*
 * Reacts to slider changes, with kind deciding what target is: the MainActivity for kind 0, or an
 * (Int) -> Unit function for any other kind. The slider's float value is rounded before use.
 * Nothing happens for either kind when z is false.
 */
package app.ui;

import com.google.android.material.slider.Slider;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;


/** Handles user changes of a slider. Kind 0 drives the bubble opacity (previewed on the running
 *  service while a change is unsent, otherwise stored); any other kind passes the rounded value on. */
public final class SliderChangeHandler implements Slider.OnChangeListener {
    public final int kind;
    public final Object target;

    public SliderChangeHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onValueChange(Slider slider, float f, boolean z) {
        Object obj = this.target;
        int i = this.kind;
        switch (i) {
            case 0:
                if (z) {
                    MainActivity mainActivity = (MainActivity) obj;
                    // While the activity has an unsent opacity change (a drag), the value goes only
                    // to a running service instance as a preview. If getInstance returns null, the change is
                    // dropped.
                    if (mainActivity.getOpacityChanged()) {
                        ScreenshotAccessibilityService instance = ScreenshotAccessibilityService.Companion.getInstance();
                        if (instance != null) {
                            instance.previewBubbleOpacity(Math.round(f));
                        }
                    } else {
                        // With no unsent change, the value is passed with the activity to
                        // setBubbleOpacity.
                        ScreenshotAccessibilityService.Companion.setBubbleOpacity(mainActivity, Math.round(f));
                    }
                }
                return;
            default:
                if (z) {
                    Integer integer = Math.round(f);
                    ((kotlin.jvm.functions.Function1<Integer, kotlin.Unit>) obj).invoke(integer);
                    return;
                }
                return;
        }
    }
}
