/*
 * CropView2's delayed hide of the QR/text result label (kind 5), posted and removed by instance.
 */
package app.tasks

import android.view.View
import app.crop.CropView2

class ClearTask(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        (target as CropView2).qrResultLabel.visibility = View.GONE
    }
}
