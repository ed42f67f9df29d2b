/*
 * Caches the views of one app row, looked up once by id, so binding can set them without further
 * lookups. boundPackage records which app the row currently shows, so AppListAdapter can keep its
 * per-package icon counts in step.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import eu.belnevik.circletoshare.R

class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Null until the first bind; the adapter compares it with the new package to decide whether
     * the counts change.
     */
    var boundPackage: String? = null
    val card: MaterialCardView = view.findViewById(R.id.item_circle_card)
    val icon: ImageView = view.findViewById(R.id.item_circle_icon)
    val label: TextView = view.findViewById(R.id.item_circle_label)
    val mainSwitch: MaterialSwitch = view.findViewById(R.id.item_circle_enabled_switch)

    val expandArea: View = view.findViewById(R.id.item_circle_expanded_area)
    val stepSlider: Slider = view.findViewById(R.id.item_circle_step_slider)
    val sidewaysSlider: Slider = view.findViewById(R.id.item_circle_sideways_slider)
    val handlesSwitch: MaterialSwitch = view.findViewById(R.id.item_circle_handles_switch)
    val snapSwitch: MaterialSwitch = view.findViewById(R.id.item_circle_snap_switch)
}
