/*
 * Reacts to slider changes, with kind deciding what target is: the MainActivity for kind 0, or an
 * (Int) -> Unit function for any other kind. The slider's float value is rounded before use.
 * Nothing happens for either kind when the change does not come from the user.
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

    public SliderChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (this.kind) {
            case 0:
                if (fromUser) {
                    MainActivity mainActivity = (MainActivity) this.target;
                    // While the activity has an unsent opacity change (a drag), the value goes only
                    // to a running service instance as a preview. If there is no instance, the change is
                    // dropped.
                    if (mainActivity.getOpacityChanged()) {
                        ScreenshotAccessibilityService instance = ScreenshotAccessibilityService.Companion.getInstance();
                        if (instance != null) {
                            instance.previewBubbleOpacity(Math.round(value));
                        }
                    } else {
                        // With no unsent change, the value is passed with the activity to
                        // setBubbleOpacity.
                        ScreenshotAccessibilityService.Companion.setBubbleOpacity(mainActivity, Math.round(value));
                    }
                }
                return;
            default:
                if (fromUser) {
                    ((kotlin.jvm.functions.Function1<Integer, kotlin.Unit>) this.target).invoke(Math.round(value));
                    return;
                }
                return;
        }
    }
}
