/*
 * Click listener whose kind selects what a tap does: open a license, toggle a main-screen section,
 * or open and close the settings app list. Both arguments are cast according to kind.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import eu.belnevik.circletoshare.LicensesActivity
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.ScrollshotSettingsActivity

class ClickDispatcher(val arg1: Any, val kind: Int, val arg2: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val resId = (this.arg1 as LicenseType).urlRes
                // Groups without a license link ignore the tap.
                if (resId != null) {
                    ScrollshotUtils.openUrl(arg2 as LicensesActivity, resId)
                }
            }
            1 -> {
                val activity = arg1 as MainActivity
                val entry = arg2 as ActionEntry
                val container = activity.findViewById<View>(entry.bodyId)
                // A hidden container means the tap expands it; for example, GONE
                // (8) gives true.
                val isExpanded = container.visibility != View.VISIBLE
                // The new state is saved under the key plus _expanded before the section
                // updates, and apply writes it asynchronously.
                activity
                    .getSharedPreferences("cts", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("${entry.key}_expanded", isExpanded)
                    .apply()
                activity.setSection(entry.headerId, entry.chevronId, entry.bodyId, isExpanded)
                entry.action()
            }
            else -> {
                val activity = arg1 as ScrollshotSettingsActivity
                val input = arg2 as EditText
                activity.appsOpen = !activity.appsOpen
                // Apps are loaded only on the first opening.
                if (activity.appsOpen && activity.apps == null) activity.loadApps()
                // Closing also drops input focus and hides the soft keyboard.
                if (!activity.appsOpen) {
                    input.clearFocus()
                    val imm = activity.getSystemService(InputMethodManager::class.java)
                    imm.hideSoftInputFromWindow(input.windowToken, 0)
                }
                activity.refreshList()
            }
        }
    }
}
