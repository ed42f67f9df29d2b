/*
 * Toggles one package in the "scrollshot_apps" string set. Adding a package copies the current
 * global step, sideways step, handles and snap values into that app's own keys. Removing it
 * deletes those four keys. In both cases the row is updated and the header count is refreshed
 * afterwards.
 */
package app.ui

import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import eu.belnevik.circletoshare.ScrollshotSettingsActivity
import java.util.HashSet
import java.util.LinkedHashSet

/**
 * Adds or removes an app from the "scrollshot_apps" set when its switch is toggled.
 */
class AppSelectionListener(
    val settingsActivity: ScrollshotSettingsActivity,
    val appInfo: AppEntry,
    val adapter: AppListAdapter,
    val holderView: RecyclerView.ViewHolder,
    val activityRef: ScrollshotSettingsActivity,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        val pkg = appInfo.packageName
        val defaults = emptySet<String>()
        val stored = ScrollshotUtils.getPrefs(settingsActivity).getStringSet("scrollshot_apps", defaults)
        // Copies the set, because the set getStringSet returns must not be modified in place.
        val current = HashSet(stored ?: defaults)
        val merged = LinkedHashSet(current)
        val editor = ScrollshotUtils.getPrefs(settingsActivity).edit()
        if (isChecked) {
            // If the package is already in the set, add returns false and nothing is written, so
            // existing per-app values are kept.
            if (merged.add(pkg)) {
                // Copy the global capture settings into the app's own keys.
                editor.putInt(ScrollshotUtils.perAppKey(pkg, "step"), ScrollshotUtils.getCaptureStep(settingsActivity, null))
                    .putInt(ScrollshotUtils.perAppKey(pkg, "step_sideways"), ScrollshotUtils.getSidewaysStep(settingsActivity, null))
                    .putBoolean(ScrollshotUtils.perAppKey(pkg, "handles"), ScrollshotUtils.getHandlesEnabled(settingsActivity, null))
                    .putBoolean(ScrollshotUtils.perAppKey(pkg, "snap"), ScrollshotUtils.getSnapToContent(settingsActivity, null))
                // Example: stored {a}, checking b writes {a, b} along with b's four copied keys in
                // one apply().
                editor.putStringSet("scrollshot_apps", merged).apply()
            }
        } else {
            // Removing a package that is absent still deletes its keys and rewrites the set.
            merged.remove(pkg)
            // Clean up per-app step defaults when app is deselected.
            editor.remove(ScrollshotUtils.perAppKey(pkg, "step"))
                .remove(ScrollshotUtils.perAppKey(pkg, "step_sideways"))
                .remove(ScrollshotUtils.perAppKey(pkg, "handles"))
                .remove(ScrollshotUtils.perAppKey(pkg, "snap"))
            editor.putStringSet("scrollshot_apps", merged).apply()
        }
        // Runs on both branches, even when nothing was written.
        adapter.updateAppRow(holderView as AppViewHolder, pkg, isChecked)
        activityRef.updateHeaderCount()
    }
}
