/*
 * Text span that runs its action on every tap.
 */
package app.ui

import android.text.style.ClickableSpan
import android.view.View

class LinkSpan(val action: () -> Any?) : ClickableSpan() {
    override fun onClick(widget: View) {
        action.invoke()
    }
}
