/*
 * Click on CropView2's hint bubble while a crop is remembered (kind 6): the remembered crop becomes
 * the selection again.
 */
package app.callbacks

import android.view.View
import app.crop.CropView2

class ClickHandler(val kind: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        val view = target as CropView2
        view.lastCrop?.let { view.imageView.setCropRect(it) }
    }
}
