/*
 * Applies results on the main thread. Task type 0 takes an icon loaded by ActivityScrollTask's
 * task 2, caches it and shows it on matching rows.
 */
package app.ui

import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import eu.belnevik.circletoshare.R
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

/**
 * Runnable chosen by [taskType]: 0 applies a loaded app icon on the UI
 * thread.
 */
class IconApplyTask(
    val owner: Any?,
    val packageKey: Any?,
    val icon: Any?,
    val holder: Any?,
    val taskType: Int,
) : Runnable {

    override fun run() {
        when (taskType) {
            0 -> {
                // Clears the pending flag, then caches the drawable and shows it on
                // every row bound to the same package. A null drawable leaves the
                // rows unchanged.
                val act = owner as ScrollshotSettingsActivity
                val pkg = packageKey as String
                // The pending entry is removed first, even when the drawable is null or the
                // activity is destroyed.
                act.pendingIcons.remove(pkg)
                val drawable = icon as Drawable?
                if (drawable != null && !act.isDestroyed) {
                    act.cache.put(pkg, drawable)
                    val vh = holder as AppViewHolder
                    // The holder may have been rebound to another package while the icon loaded,
                    // so it only gets the icon if it still shows pkg.
                    if (vh.boundPackage == pkg) {
                        vh.icon.setImageDrawable(drawable)
                    }
                    val rv = act.findViewById<RecyclerView>(R.id.scrollshotAppsRecycler)
                    val childCount = rv.childCount
                    // Also updates every visible row bound to the same package, which covers rows
                    // other than the original holder.
                    for (i in 0 until childCount) {
                        val visibleVh = rv.getChildViewHolder(rv.getChildAt(i))
                        if (visibleVh is AppViewHolder && visibleVh.boundPackage == pkg) {
                            visibleVh.icon.setImageDrawable(drawable)
                        }
                    }
                }
            }
        }
    }
}
