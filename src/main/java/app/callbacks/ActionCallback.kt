/*
 * Does several callback jobs in one object, with the kind code picking the behaviour in each
 * interface method. As a two-argument function it counts down: it returns the count minus one
 * while the count is above one, and null once it reaches one. As an insets listener it pads the
 * view by the system insets.
 */
package app.callbacks

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class ActionCallback(private val kind: Int) : (Any?, Any?) -> Any?, OnApplyWindowInsetsListener {
    override fun invoke(unused: Any?, count: Any?): Any? {
        // The first argument must be a String or the cast throws. For example, a count of 3
        // returns 2, while a count of 1 or 0 returns null.
        unused as String
        val remaining = count as Int
        if (remaining > 1) {
            return remaining - 1
        }
        return null
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Kinds 3 and 4 use one insets type mask and every other kind uses another. Either way the
        // view's existing padding is overwritten.
        when (kind) {
            3 -> {
                val bars: Insets = insets.getInsets(647)
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            }
            4 -> {
                val bars: Insets = insets.getInsets(647)
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            }
            else -> {
                val bars: Insets = insets.getInsets(655)
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            }
        }
        // The insets are handed back as received, so nothing is consumed here.
        return insets
    }
}
