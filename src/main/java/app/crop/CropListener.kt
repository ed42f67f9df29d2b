/*
 * Receives what CropView reports to its owner: a long press inside the crop asks for a share
 * action.
 */
package app.crop

import app.capture.ShareAction

interface CropListener {
    fun onShareTriggered(action: ShareAction)
}
