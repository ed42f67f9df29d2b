package app.dispatch

import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Runs one of several deferred actions on [target] with [argument]; [kind] picks the action. Only kind 2 (scroll a list so that a field
 * stays in view) is used by this version.
 */
class DispatchRunnable(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            2 -> {
                val rv = target as RecyclerView
                val view = argument as EditText
                val lm = rv.layoutManager as LinearLayoutManager
                // A negative offset of the view's top shifts item 0 upward by that amount.
                lm.scrollToPositionWithOffset(0, -view.top)
            }
        }
    }
}
