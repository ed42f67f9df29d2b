/*
 * Click on a row of the app list (kind 4): the row's main switch is toggled, as if it were tapped.
 */
package app.callbacks

import android.view.View
import app.ui.AppViewHolder

class ViewHolderClickListener(val kind: Int, val holder: AppViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.mainSwitch.toggle()
    }
}
