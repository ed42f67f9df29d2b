/*
 * Feeds a RecyclerView with one fixed header row followed by one row per entry in the activity's
 * visibleApps list, taking all state from the owning ScrollshotSettingsActivity. Binding an app
 * row sets its label and cached icon, reads whether the package is in the "scrollshot_apps" set,
 * and styles the row through updateAppRow. Missing icons are loaded by ActivityScrollTask on the
 * activity's executor. The pendingIcons collection keeps a package from being queued twice, and
 * the iconRequests map counts how many holders are bound to each package. onBindViewHolder and
 * onViewRecycled adjust those counts as holders move between packages.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ViewHolderClickListener
import app.card.HeaderViewHolder
import com.google.android.material.color.MaterialColors
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

class AppListAdapter(private val activity: ScrollshotSettingsActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_APP    = 1
    }

    override fun getItemCount(): Int =
        activity.visibleApps.size + 1
    // +1 for the header

    override fun getItemViewType(position: Int): Int =
        if (position == 0) TYPE_HEADER else TYPE_APP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_APP) {
            val view = activity.layoutInflater.inflate(R.layout.item_circle_item, parent, false)
            AppViewHolder(view)
        } else {
            // The activity supplies one shared header view instance, so the holder is marked
            // non-recyclable to keep RecyclerView from pooling it and offering it for another
            // position.
            val holder = HeaderViewHolder(activity.header)
            holder.setIsRecyclable(false)
            holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is app.ui.AppViewHolder) return
        // Position 0 is the header, so adapter position 3 maps to visibleApps[2].
        val entry = activity.visibleApps[position - 1]
        val pkg = entry.packageName
        val sameApp = holder.boundPackage == pkg

        // Only clear if we are actually binding a DIFFERENT app to this holder
        if (!sameApp) {
             // Releases the holder's count on its previous package before adopting the new one; on
             // a first bind or after a recycle boundPackage is null and nothing is decremented.
             holder.boundPackage?.let { activity.iconRequests.computeIfPresent(it) { _, c -> c - 1 } }
             holder.boundPackage = pkg
        }

        holder.label.text = entry.label
        val cached = activity.cache[pkg]
        holder.icon.setImageDrawable(cached)

        // The shutdown check keeps execute from being called on a stopped executor, which would
        // throw RejectedExecutionException.
        if (cached == null && !activity.executor.isShutdown) {
            // Count this holder as a user of the icon only when it was newly bound to the package
            if (!sameApp) {
                 activity.iconRequests.merge(pkg, 1) { old, new -> old + new }
            }
            // A task is queued only when add reports pkg as newly added, so binding the same
            // uncached app in several rows starts one load.
            if (activity.pendingIcons.add(pkg)) {
                activity.executor.execute(
                    ActivityScrollTask(activity, pkg, this@AppListAdapter, holder)
                )
            }
        }

        // Clear listeners so setting the checked states does not trigger them
        holder.mainSwitch.setOnCheckedChangeListener(null)
        holder.handlesSwitch.setOnCheckedChangeListener(null)
        holder.snapSwitch.setOnCheckedChangeListener(null)
        
        // A missing set reads as empty, so no package counts as selected until one is stored.
        val isSelected = activity.getSharedPreferences("cts", Context.MODE_PRIVATE)
            .getStringSet("scrollshot_apps", emptySet())?.contains(pkg) == true

        // UPDATE CONTENT DESCRIPTION FOR TALKBACK
        holder.mainSwitch.contentDescription = activity.getString(R.string.scrollshot_app_a11y, entry.label)
        holder.mainSwitch.isChecked = isSelected
        
        updateAppRow(holder, pkg, isSelected)

        holder.mainSwitch.setOnCheckedChangeListener(AppSelectionListener(activity, entry, this, holder, activity))
        
        holder.itemView.findViewById<View>(R.id.item_circle_main_row).setOnClickListener(
            ViewHolderClickListener(4, holder)
        )
    }

    /**
     * The count is decremented and boundPackage cleared, so the next bind of this holder counts
     * it again, whether for the same package or another one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is app.ui.AppViewHolder) {
            holder.boundPackage?.let { pkg ->
                activity.iconRequests.computeIfPresent(pkg) { _, count -> count - 1 }
            }
            holder.boundPackage = null
        }
    }

    /**
     * When unselected, the row collapses, drops its stroke and background, and returns before
     * touching the capture controls, which keep whatever values and listeners they last had.
     */
    fun updateAppRow(holder: app.ui.AppViewHolder, pkg: String, isSelected: Boolean) {
        holder.expandArea.visibility = if (isSelected) View.VISIBLE else View.GONE
        // Context.dpToPx is a member extension of ScrollshotUtils, hence the with block; 1dp at
        // density 2.75 truncates to 2px.
        val strokeW = if (isSelected) with(ScrollshotUtils) { activity.dpToPx(1) } else 0
        holder.card.strokeWidth = strokeW
        
        val highlightColor = if (isSelected) {
            MaterialColors.getColor(holder.card, com.google.android.material.R.attr.colorSurfaceContainerHighest)
        } else {
            android.graphics.Color.TRANSPARENT
        }
        holder.card.setCardBackgroundColor(highlightColor)

        if (!isSelected) return

        // Clear and setup capture controls
        holder.handlesSwitch.setOnCheckedChangeListener(null)
        holder.snapSwitch.setOnCheckedChangeListener(null)

        // One CaptureStepPreference type serves both sliders, told apart by its last argument: 0
        // with stepSlider, 1 with sidewaysSlider.
        val stepVal = ScrollshotUtils.getCaptureStep(activity, pkg)
        val stepListener = CaptureStepPreference(activity, pkg, 0)
        activity.setupSlider(holder.stepSlider, stepVal, stepListener)

        val sidewaysVal = ScrollshotUtils.getSidewaysStep(activity, pkg)
        val sidewaysListener = CaptureStepPreference(activity, pkg, 1)
        activity.setupSlider(holder.sidewaysSlider, sidewaysVal, sidewaysListener)

        // Each switch shows the per-app value or the global default, and gets its listener only
        // after isChecked is set so the restore does not fire it; 0 goes with handlesSwitch, 1
        // with snapSwitch.
        holder.handlesSwitch.isChecked = ScrollshotUtils.getHandlesEnabled(activity, pkg)
        holder.handlesSwitch.setOnCheckedChangeListener(CapturePreferenceListener(activity, pkg, 0))

        holder.snapSwitch.isChecked = ScrollshotUtils.getSnapToContent(activity, pkg)
        holder.snapSwitch.setOnCheckedChangeListener(CapturePreferenceListener(activity, pkg, 1))
    }
}
