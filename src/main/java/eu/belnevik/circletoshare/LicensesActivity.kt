/*
 * Builds a licenses screen from three sources: fixed back, Google and GPL controls; a list
 * generated from MarkdownText.licenses, split into groups; and notices read from a JSON asset.
 * Every expandable row goes through bindToggleRow, which asks a supplier for its text only when
 * the row is first expanded. It also keeps the row's id in openedLicenses while the row is open.
 * onSaveInstanceState writes those ids out, and onCreate reads them back as opened so the same
 * rows reopen after the activity is recreated.
 */
package eu.belnevik.circletoshare

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import app.accessibility.RowAccessibilityDelegate
import app.callbacks.ActionCallback
import app.licenses.LicenseGroup

import app.ui.ActivityClickListener
import app.ui.ActivityInvoker
import app.ui.ClickDispatcher
import app.ui.MarkdownText
import app.ui.ScrollshotUtils
import app.ui.SwitchAction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.io.IOException

import org.json.JSONObject

class LicensesActivity : AppCompatActivity() {

    /**
     * Ids of the rows that are currently expanded. Because this is a set, rows that share an id
     * also share one entry, so collapsing either row removes it.
     */
    private val openedLicenses = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_licenses)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), ActionCallback(4))

        // Entries that were expanded before the activity was recreated
        val opened: Set<String> =
            savedInstanceState?.getStringArray(KEY_OPENED)?.toSet() ?: emptySet()

        // Both buttons use ActivityClickListener with this activity and are told apart only by the
        // integer passed with it.
        findViewById<View>(R.id.btnBack).setOnClickListener(ActivityClickListener(this, 0))
        findViewById<Button>(R.id.btnGoogle).setOnClickListener(ActivityClickListener(this, 1))
        // The GPL row has the fixed id "gpl" and uses a SwitchAction as its text supplier, so it
        // restores the same way as the generated rows.
        bindToggleRow(findViewById(R.id.rowGpl), "gpl", opened, ActivityInvoker(this, R.raw.license_gpl, 0))

        // Inflates a section header and puts the icon before its title
        fun addHeaderView(inflater: LayoutInflater, parent: LinearLayout, title: String, icon: Int) {
            inflater.inflate(R.layout.item_licenses_header, parent, true)
            // inflate with attachToRoot set to true returns the parent rather than the new view,
            // so the header is taken as the last child.
            val header = parent.getChildAt(parent.childCount - 1) as TextView
            header.text = title
            header.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }

        // Data-driven library list inflated into R.id.libsList
        val libsList = findViewById<LinearLayout>(R.id.libsList)
        val inflater = LayoutInflater.from(this)

        // groupBy keeps groups in order of first appearance and keeps each group's entries in
        // their original order, so the screen follows the order of MarkdownText.licenses.
        val grouped = MarkdownText.licenses
            .groupBy { it.group }

        for ((group, entries) in grouped) {
            addHeaderView(inflater, libsList, group.title, group.icon)

            group.note?.let { noteRes ->
                val tv = inflater.inflate(R.layout.item_licenses_note, libsList, false) as TextView
                tv.setText(noteRes)
                libsList.addView(tv)
            }

            for (entry in entries) {
                val textRes = entry.textRes
                // Entries that have a text get an expandable row keyed by their name. All other
                // entries get a static row showing the license through the licenses_fmt_license
                // format.
                if (textRes != null) {
                    val row = inflater.inflate(R.layout.item_licenses_toggle, libsList, false)
                    row.findViewById<TextView>(R.id.name).text = entry.name
                    bindToggleRow(row, entry.name, opened, ActivityInvoker(this, textRes, 0))
                    libsList.addView(row)
                } else {
                    val row = inflater.inflate(R.layout.item_licenses, libsList, false)
                    row.findViewById<TextView>(R.id.itemName).text = entry.name
                    row.findViewById<TextView>(R.id.link).text =
                        getString(R.string.licenses_fmt_license, entry.holders)
                    libsList.addView(row)
                }
            }

            val textRes = group.textRes
            // After a group's entries comes at most one trailing row. If textRes is set, it is an
            // expandable row keyed by group.name. Otherwise, if urlRes is set, it is a link row
            // handled by ClickDispatcher. If both are null, no row is added.
            if (textRes != null) {
                val row = inflater.inflate(R.layout.item_licenses_toggle, libsList, false)
                bindToggleRow(row, group.name, opened, ActivityInvoker(this, textRes, 1))
                libsList.addView(row)
            } else if (group.urlRes != null) {
                val row = inflater.inflate(R.layout.item_licenses_linktoggle, libsList, false)
                row.setOnClickListener(ClickDispatcher(group, 0, this))
                libsList.addView(row)
            }
        }

        // Google Play Services notices bundled as a JSON asset
        val bundled = try {
            // The asset holds "texts", an array of strings, and "notices", an array of [title,
            // [ints]] pairs. For example, ["Lib", [0, 2]] becomes the pair "Lib" to [0, 2].
            val json = JSONObject(
                assets.open("google_play_notices.json")
                    .bufferedReader()
                    .use { it.readText() },
            )

            val texts = json.getJSONArray("texts")
            val textList = List(texts.length()) { texts.getString(it) }

            val noticesArr = json.getJSONArray("notices")
            val notices = List(noticesArr.length()) { i ->
                val arr = noticesArr.getJSONArray(i)
                val title = arr.getString(0)
                val ids = arr.getJSONArray(1)
                val idList = List(ids.length()) { ids.getInt(it) }
                title to idList
            }

            LicenseGroup(textList, notices)
        } catch (e: IOException) {
            // Only a failed read, an IOException, leaves bundled null, which hides the whole
            // bundled section.
            null
        }

        if (bundled != null) {
            addHeaderView(inflater, libsList, getString(R.string.licenses_bundled_header), R.drawable.ic_bundled_license)

            val note = inflater.inflate(R.layout.item_licenses_note, libsList, false) as TextView
            note.setText(R.string.licenses_bundled_note)
            libsList.addView(note)

            var index = 0
            for ((title, licenseIds) in bundled.notices) {
                val row = inflater.inflate(R.layout.item_licenses_toggle, libsList, false)
                row.findViewById<TextView>(R.id.name).text = title
                // Ids are built from position as "bundled0", "bundled1" and so on, so reordering
                // the asset changes which rows reopen after recreation.
                bindToggleRow(row, "bundled$index", opened, SwitchAction(licenseIds, 1, bundled))
                libsList.addView(row)
                index++
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The set is copied to an array here, and onCreate turns it back into the opened set.
        outState.putStringArray(KEY_OPENED, openedLicenses.toTypedArray())
    }

    /**
     * root must contain the toggleRow, chevron and body views. loadText is the text supplier for
     * the body.
     */
    private fun bindToggleRow(root: View, id: String, opened: Set<String>, loadText: () -> Any?) {
        val card = root.findViewById<View>(R.id.toggleRow)
        val chevron = root.findViewById<View>(R.id.chevron)
        val body = root.findViewById<TextView>(R.id.body)

        ViewCompat.setAccessibilityDelegate(card, RowAccessibilityDelegate(1))

        // Loads the text lazily on first expansion and remembers the state
        fun applyState(expanded: Boolean) {
            // An empty body means the text has not been loaded yet. If the supplier returns empty
            // text, it is called again on every expansion.
            if (expanded && body.text.isEmpty()) {
                body.text = loadText.invoke() as CharSequence
            }
            body.visibility = if (expanded) View.VISIBLE else View.GONE
            ScrollshotUtils.setChevronExpanded(card, chevron, expanded)
            if (expanded) openedLicenses.add(id) else openedLicenses.remove(id)
        }

        // The new state is read from the body's visibility, not from openedLicenses, so the view
        // decides what a click does.
        card.setOnClickListener { applyState(body.visibility == View.GONE) }
        // This call also runs for collapsed rows, so the body is hidden and the chevron is set
        // before any click happens.
        applyState(id in opened)
    }

    fun readRawText(resId: Int) = resources.openRawResource(resId)
        .bufferedReader()
        .use { it.readText() }
        .let { MarkdownText.normalizeParagraphs(it) }

    companion object {
        private const val KEY_OPENED = "opened"
    }

}
