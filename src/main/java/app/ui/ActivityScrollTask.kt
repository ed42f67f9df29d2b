/*
 * Packs several unrelated jobs into one Runnable. The three untyped fields are cast differently
 * for each taskId, so whoever builds an instance must pass the types that branch expects, or run
 * throws ClassCastException. Some branches chain. Task 1 posts an AppListUiTask and task 2 posts
 * an IconApplyTask to the UI thread. Task 3 posts a new instance with taskId 4 through QrScanner's
 * main handler, and task 4 or 5 delivers the codes there.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ScrollView
import app.qr.QrScanner
import app.qr.ScanJob
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.ScrollshotSettingsActivity
import androidx.core.graphics.Insets

/**
 * Runnable that carries one of several background or UI-thread tasks,
 * chosen by [taskId].
 */
class ActivityScrollTask(
    val target: Any?,
    val payload: Any?,
    val extra: Any?,
    val taskId: Int,
) : Runnable {

    /**
     * Builds a task 2 instance with the package name as payload and the holder as extra; the
     * adapter argument is not stored.
     */
    constructor(
        activity: ScrollshotSettingsActivity,
        packageName: String,
        adapter: AppListAdapter,
        holder: AppViewHolder,
    ) : this(activity, packageName, holder, 2)

    override fun run() {
        when (taskId) {
            0 -> {
                // Scrolls so the focused view ends 16dp above the visible bottom of the ScrollView.
                val activity = target as MainActivity
                // Returns quietly when nothing has focus, so no scroll happens.
                val focus = activity.currentFocus ?: return
                val fLoc = IntArray(2); focus.getLocationOnScreen(fLoc)
                val view = payload as View
                val svLoc = IntArray(2); view.getLocationOnScreen(svLoc)
                val insets = extra as Insets
                val paddingPx = with(ScrollshotUtils) { activity.dpToPx(16) }
                val focusBottom = fLoc[1] + focus.height
                // The visible bottom is the view's screen top plus its height less the inset's bottom.
                val viewportBottom = svLoc[1] + (view.height - insets.bottom)
                // Example: a focused view at y=900 with height 100 ends at 1000, and a view at
                // y=200 with height 800 and a bottom inset of 0 also ends at 1000. If 16dp converts to 32px,
                // delta is 32 and the view scrolls down 32px. A zero or negative delta means the
                // focus already has room, and nothing scrolls.
                val delta = focusBottom - viewportBottom + paddingPx
                if (delta > 0) (view as ScrollView).smoothScrollBy(0, delta)
            }
            1 -> {
                // Builds the sorted launcher-app list off the main thread and hands it to the UI thread.
                // Allowed packages without a launcher entry are listed under their package name.
                val pm = payload as PackageManager
                // Keyed by package name, so a package with several launcher activities appears
                // once, with the label of its first entry.
                val entries = linkedMapOf<String, AppEntry>()
                val launcherInfos = runCatching {
                    pm.queryIntentActivities(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER),
                        0,
                    )
                }.getOrDefault(emptyList())
                for (info in launcherInfos) {
                    val ai = info.activityInfo?.applicationInfo ?: continue
                    if (entries.containsKey(ai.packageName)) continue
                    val pkg = ai.packageName
                    val label = ai.loadLabel(pm).toString()
                    entries[pkg] = AppEntry(pkg, label)
                }
                val allowedPkgs = extra as HashSet<String>
                for (pkg in allowedPkgs) {
                    if (!entries.containsKey(pkg)) entries[pkg] = AppEntry(pkg, pkg)
                }
                val sorted = entries.values
                    .sortedWith(MultiKeyComparator(1, MultiKeyComparator(0, allowedPkgs)))
                val activity = target as ScrollshotSettingsActivity
                activity.runOnUiThread(AppListUiTask(activity, 1, sorted))
            }
            2 -> {
                // Loads the app icon in the background while the package has a positive request count;
                // falls back to the default activity icon when loading fails.
                val act = target as ScrollshotSettingsActivity
                val pkg = payload as String
                // A package with no count (null) counts as 0, so its drawable stays null and
                // IconApplyTask leaves its rows unchanged.
                val requests = act.iconRequests[pkg]
                val drawable: Drawable? =
                    if ((requests ?: 0) > 0) {
                        runCatching {
                            act.packageManager.getApplicationIcon(pkg)
                        }.getOrElse {
                            act.packageManager.defaultActivityIcon
                        }
                    } else {
                        null
                    }
                val holder = extra as AppViewHolder
                act.runOnUiThread(IconApplyTask(act, pkg, drawable, holder, 0))
            }
            3 -> {
                // Scans the bitmap off the main thread and posts the result back unless the job was cancelled.
                val bmp = target as Bitmap
                val job = payload as ScanJob
                val dispatcher = extra as ActionDispatcher
                val codes: Any? =
                    try {
                        QrScanner.scanSlices(bmp) { job.cancelled }
                    } catch (e: Throwable) {
                        emptyList<Any>()
                    }
                // Cancellation is checked here and again in task 4, because the job can be
                // cancelled after posting but before the main thread runs the delivery.
                if (!job.cancelled) {
                    QrScanner.mainHandler.post(ActivityScrollTask(job, dispatcher, codes, 4))
                }
            }
            4 -> {
                // Delivers the scan result on the main thread if the job is still current.
                val job = target as ScanJob
                val dispatcher = payload as ActionDispatcher
                val codes = extra
                if (!job.cancelled) dispatcher(codes)
            }
            5 -> {
                // Does the same cancelled check and dispatch as task 4.
                val job = target as ScanJob
                val dispatcher = payload as ActionDispatcher
                val codes = extra
                if (!job.cancelled) dispatcher(codes)
            }
        }
    }
}
