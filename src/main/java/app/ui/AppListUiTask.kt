/*
 * Hands the loaded app list to the settings screen on the UI thread (kind 1) and refreshes it.
 */
package app.ui

import eu.belnevik.circletoshare.ScrollshotSettingsActivity

class AppListUiTask(val activity: ScrollshotSettingsActivity, val kind: Int, val apps: List<AppEntry>) : Runnable {
    override fun run() {
        activity.apps = apps
        activity.refreshList()
    }
}
