/*
 * Handles value changes from sliders and reacts only to changes made by the user, ignoring ones
 * set from code. With kind 0 the target is the main activity and the value drives the floating
 * bubble's opacity; any other kind passes the rounded value to a CaptureMoreListener.
 */
package app.card;

import com.google.android.material.slider.Slider;

import callbacks.CaptureMoreListener;
import widgets.SliderBase;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;

import java.util.List;

public final class SliderListener {

    // Selects which slider this listener serves.
    public final int kind;
    public final Object target;

    public SliderListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onSliderChange(SliderBase sliderBase, float value, boolean fromUser) {
        Object target = this.target;
        int kind = this.kind;
        Slider slider = (Slider) sliderBase;
        switch (kind) {
            case 0:
                List list = MainActivity.ITEMS;
                if (fromUser) {
                    MainActivity mainActivity = (MainActivity) target;
                    // While previewing, the opacity is only shown on the running service's bubble;
                    // otherwise it is stored through setBubbleOpacity; if the service is not
                    // running, the preview does nothing.
                    if (mainActivity.previewingOpacity) {
                        ScreenshotAccessibilityService service = ScreenshotAccessibilityService.Companion.getInstance();
                        if (service != null) {
                            // Values are rounded to whole numbers before use, so 42.6 becomes 43.
                            int roundedValue = ScrollshotUtil.roundToInt(value);
                            service.previewBubbleOpacity(roundedValue);
                        }
                    } else {
                        ScreenshotAccessibilityService.Companion.setBubbleOpacity(mainActivity, ScrollshotUtil.roundToInt(value));
                    }
                }
            break;


            default:
                int initialCount = ScrollshotSettingsActivity.INITIAL_COUNT;
                if (fromUser) {
                    CaptureMoreListener listener = (CaptureMoreListener) target;
                    // The rounded step, for example 5 from 4.7, is passed boxed as an Integer.
                    Integer step = ScrollshotUtil.roundToInt(value);
                    listener.call(step);
                }
        }
    }
}
