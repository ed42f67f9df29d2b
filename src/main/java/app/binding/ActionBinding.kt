/*
 * CropView's listener as CropView2 installs it (kind 14): it passes selection changes and share
 * requests on to the CropView2 in handler.
 */
package app.binding

import app.capture.ShareAction
import app.crop.CropListener
import app.crop.CropView2

class ActionBinding(val kind: Int, val handler: Any) : CropListener {
    /** A selection that comes or goes updates the hint and the capture rows. */
    fun notifySelectionChanged(hasSelection: Boolean) {
        val view = handler as CropView2
        view.setTextMode(hasSelection)
        view.updateControls()
    }

    override fun onShareTriggered(action: ShareAction) {
        (handler as CropView2).deliver(action)
    }
}
