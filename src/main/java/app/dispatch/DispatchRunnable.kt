package app.dispatch

import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import e.l_2
import eu.belnevik.circletoshare.ScrollshotSettingsActivity
import java.util.Random

/**
 * Runs one of several deferred actions on [target] with [argument]; [kind] picks the action.
 */
class DispatchRunnable(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as C.b).h(argument as Typeface)
            1 -> {
                val activity = target as ScrollshotSettingsActivity
                // The list may arrive after the activity is gone, so it is only applied while the
                // activity is still alive.
                if (!activity.isDestroyed) {
                    activity.items = argument as List<*>
                    activity.showItems()
                }
            }
            2 -> {
                val rv = target as RecyclerView
                val view = argument as EditText
                val lm = rv.layoutManager as LinearLayoutManager
                // A negative offset of the view's top shifts item 0 upward by that amount.
                lm.scrollToPositionWithOffset(0, -view.top)
            }
            3 -> {
                val handler = Y.j_2.a(Looper.getMainLooper())
                // nextInt(1000) yields 0..999, so the task is posted 5000 to 5999 ms after this
                // runs.
                val extraDelay = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(Y.g(argument as Context, 0), (extraDelay + 5000).toLong())
            }
            else -> {
                val runnable = argument as Runnable
                val executor = target as l_2
                // The finally block makes executor.a() run even when the runnable throws.
                try {
                    runnable.run()
                } finally {
                    executor.a()
                }
            }
        }
    }
}
