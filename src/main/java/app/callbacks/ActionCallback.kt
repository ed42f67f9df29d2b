/*
 * Does several callback jobs in one object, with the kind code picking the behaviour in each
 * interface method. As a two-argument function it counts down: it returns the count minus one
 * while the count is above one, and null once it reaches one. As an m_2 it forwards a transition
 * to one method of the given listener. As an insets listener it pads the view by the system
 * insets.
 */
package app.callbacks

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import ui.transition.l_2
import ui.transition.m_2
import ui.transition.n_2

internal class ActionCallback(private val kind: Int) : ApplyFunction, (Any?, Any?) -> Any?, m_2, OnApplyWindowInsetsListener {
    override fun invoke(unused: Any?, count: Any?): Any? {
        // The first argument must be a String or the cast throws. For example, a count of 3
        // returns 2, while a count of 1 or 0 returns null.
        unused as String
        val integer = count as Int
        if (integer > 1) {
            return integer - 1
        }
        return null
    }

    override fun b(listener: l_2, transition: n_2) {
        // Kinds 7 to 9 pass the transition to f, d or c. Kind 10 calls a, and any other kind calls
        // e.
        when (kind) {
            7 -> {
                listener.f(transition)
            }
            8 -> {
                listener.d(transition)
            }
            9 -> {
                listener.c(transition)
            }
            10 -> {
                listener.a()
            }
            else -> {
                listener.e()
            }
        }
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
