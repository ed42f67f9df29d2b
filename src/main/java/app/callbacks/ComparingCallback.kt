/*
 * Acts as a two-argument function whose meaning depends on kind. Kind 2 orders two locale codes by
 * their display names using the held Collator, and any other kind hands a Rect and a Direction to
 * AssistSession.handleRect for the held session. As a slider label formatter it also formats a
 * float into a string resource from the held settings activity.
 */
package app.callbacks

import android.graphics.Rect
import app.crop.Direction
import app.ui.ScrollshotUtils
import eu.belnevik.circletoshare.ScrollshotSettingsActivity
import eu.belnevik.circletoshare.assist.AssistSession
import eu.belnevik.circletoshare.R
import com.google.android.material.slider.LabelFormatter
import java.text.Collator
import kotlin.math.roundToInt

internal class ComparingCallback(private val kind: Int, private val target: Any) : (Any?, Any?) -> Any?, LabelFormatter {
    override fun invoke(firstArg: Any?, secondArg: Any?): Any? {
        return when (kind) {
            2 -> {
                val first = firstArg as String
                val second = secondArg as String
                // Comparing the display names rather than the raw codes sorts the entries by the
                // text the user actually reads.
                val firstName: String = ScrollshotUtils.localeDisplayName(first)
                val secondName = ScrollshotUtils.localeDisplayName(second)
                (target as Collator).compare(firstName, secondName)
            }
            else -> {
                val rect = firstArg as Rect
                val direction = secondArg as Direction
                return AssistSession.handleRect(target as AssistSession, rect, direction)
            }
        }
    }

    override fun getFormattedValue(value: Float): String {
        // This throws ClassCastException unless target is a ScrollshotSettingsActivity. The rounded
        // value fills the resource's format argument.
        return (target as ScrollshotSettingsActivity).getString(R.string.scrollshot_step_percent, value.roundToInt())
    }
}
