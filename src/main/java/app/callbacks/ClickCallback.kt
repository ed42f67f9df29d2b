/*
 * Click listener of the settings screens; kind 3 is the back arrow, which closes the activity.
 */
package app.callbacks

import android.app.Activity
import android.view.View

class ClickCallback(val kind: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        (target as Activity).finish()
    }
}
