/*
 * Builds the scrollshot settings screen as a RecyclerView whose separately inflated header holds
 * two step sliders, a handles switch and a collapsible, searchable app list. The screen's state
 * lives in appsOpen, query, apps and visibleApps. onCreate restores appsOpen and query from the
 * saved bundle, starts loadApps only when the list is open, and then always calls refreshList.
 * loadApps hands the package scan to a single-thread executor. refreshList rebuilds visibleApps
 * from apps, the open state and the query, then updates the header's status text, search field and
 * count; onDestroy stops the executor.
 */
package eu.belnevik.circletoshare

import app.accessibility.RowAccessibilityDelegate

import app.callbacks.ActionCallback
import app.callbacks.ClickCallback
import app.callbacks.ComparingCallback

import app.ui.ActivityScrollTask
import app.ui.AppEntry
import app.ui.AppListAdapter
import app.ui.CaptureStepSaver
import app.ui.ChipCheckListener
import app.ui.ClickDispatcher
import app.ui.NamedThreadFactory
import app.ui.ScrollToFocusListener
import app.ui.ScrollshotUtils
import app.ui.SearchTextWatcher
import app.ui.SliderChangeHandler

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider

import androidx.appcompat.app.AppCompatActivity

import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// Scrollshot settings: the step sliders, the handles switch and the collapsible app list
class ScrollshotSettingsActivity : AppCompatActivity() {
    val adapter = AppListAdapter(this)
    /**
     * LruCache's default sizeOf counts each entry as 1, so this holds at most 48 icons before
     * evicting the least recently used.
     */
    val cache = LruCache<String, Drawable>(48)
    /**
     * With one worker thread, queued app loads run one after another in the order they were
     * submitted.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
    val iconRequests = ConcurrentHashMap<String, Int>()
    // the header that stores the slider controls and the collapsable toggle
    lateinit var header: View
    // the FULL list of apps — loaded async, null until ready
    var apps: List<AppEntry>? = null
    // whether the app list toggle is open
    var appsOpen = false
    val pendingIcons = HashSet<String>()
    // filtered app list, updated every time the list is refreshed
    var visibleApps = emptyList<AppEntry>()
    // the user search query
    @JvmField
    var query = ""

    companion object {
        const val ZERO = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // draw edge to edge, behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_scrollshot_settings)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scrollshotSettingsRoot), ActionCallback(5))
        findViewById<View>(R.id.scrollshotSettingsBack).setOnClickListener(ClickCallback(3, this))

        val recyclerView = findViewById<RecyclerView>(R.id.scrollshotAppsRecycler)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // inflate the header row
        header = LayoutInflater.from(this).inflate(R.layout.item_scrollshot_header, recyclerView, false)

        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        // header slider implementation
        setupSlider(header.findViewById(R.id.scrollshotCaptureStepSlider), ScrollshotUtils.getCaptureStep(this, null), CaptureStepSaver(this, 0))
        setupSlider(header.findViewById(R.id.scrollshotSideStepSlider), ScrollshotUtils.getSidewaysStep(this, null), CaptureStepSaver(this, 1))

        // handles switch
        header.findViewById<MaterialSwitch>(R.id.scrollshotHandlesSwitch).apply {
            isChecked = ScrollshotUtils.getHandlesEnabled(this@ScrollshotSettingsActivity, null)
            setOnCheckedChangeListener(ChipCheckListener(this@ScrollshotSettingsActivity, 0))
        }

        // apps search editor and trigger
        val searchEdit = header.findViewById<EditText>(R.id.scrollshotAppsSearch)
        val toggleRow = header.findViewById<View>(R.id.scrollshotAppsToggle)
        ViewCompat.setAccessibilityDelegate(toggleRow, RowAccessibilityDelegate(1))

        toggleRow.setOnClickListener(ClickDispatcher(this, 2, searchEdit))

        // scroll the search field into view when it gets focus
        searchEdit.setOnFocusChangeListener(ScrollToFocusListener(recyclerView, searchEdit))

        // use the saved query if set
        query = savedInstanceState?.getString("query") ?: ""
        // The text is set before the watcher is attached on the next line, so restoring the saved
        // query does not reach SearchTextWatcher.
        searchEdit.setText(query)
        searchEdit.addTextChangedListener(SearchTextWatcher(this))

        // reopen apps view if it was opened earlier
        appsOpen = savedInstanceState?.getBoolean("apps_open") ?: false

        // only load the apps if the list is open
        if (appsOpen) {
            // When the list starts closed, apps stays null until loadApps runs later.
            loadApps()
        }

        // regardless of value, refresh the list
        refreshList()
    }

    override fun onDestroy() {
        super.onDestroy()

        // shutdownNow interrupts a scan that is running and discards any queued ones, so no new
        // load starts once the activity is destroyed.
        executor.shutdownNow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // save the app open state
        outState.putBoolean("apps_open", appsOpen)
        // save the search query
        outState.putString("query", query)
    }

    fun loadApps() {
        // The preference set is read again on every call and copied with toHashSet, so the task
        // gets its own mutable set; the elvis covers the nullable return type of getStringSet.
        val selectedApps = (getSharedPreferences("cts", MODE_PRIVATE).getStringSet("scrollshot_apps", emptySet()) ?: emptySet()).toHashSet()
        val packageManager = packageManager

        // this is so the ui doesn't seize when you open it
        executor.execute(ActivityScrollTask(this, packageManager, selectedApps, 1))
    }

    /**
     * This can run while apps is still null: the list is then empty, and the header shows the
     * loading or show text.
     */
    fun refreshList() {
        updateHeaderCount()

        val appsToggle = header.findViewById<View>(R.id.scrollshotAppsToggle)
        val appsArrow = header.findViewById<View>(R.id.scrollshotAppsToggleArrow)

        // sync the toggle arrow with the open state
        ScrollshotUtils.setChevronExpanded(appsToggle, appsArrow, appsOpen)

        // A local copy of apps lets the checks and the filter below see one value, and lets Kotlin
        // smart-cast it to non-null.
        val loadedApps = apps
        // This is read before visibleApps is replaced below, so it holds the row count from the
        // previous refresh.
        val oldSize = visibleApps.size
        val header = header

        // the status text shows while the list is closed or still loading
        header.findViewById<TextView>(R.id.scrollshotAppsLoading).apply {
            // Open and unloaded shows the loading text; open and loaded hides the view; closed
            // shows the show text, whether the apps are loaded or not.
            setText(if (appsOpen && loadedApps == null) R.string.buttonScrollshotAppsLoading else R.string.buttonScrollshotAppsShow)
            visibility = if (appsOpen && loadedApps != null) View.GONE else View.VISIBLE
        }

        // the search field only shows once the apps are loaded
        header.findViewById<View>(R.id.scrollshotAppsSearch).visibility =
            if (!appsOpen || loadedApps == null) View.GONE else View.VISIBLE

        // filter apps if loadedApps isn't null else empty
        val filterApps = if (appsOpen && loadedApps != null) {
            // The trimmed query is matched as a case-insensitive substring of each label; for
            // example, " cam " becomes "cam" and matches "Camera".
            query.trim().let { query ->
                // an empty query matches every app
                loadedApps.filter { app ->
                    app.label.contains(query, ignoreCase = true)
                }
            }
        } else {
            // A closed list, or one still loading, shows no app rows.
            emptyList()
        }

        // switch to filtered apps
        visibleApps = filterApps

        // notify with the old size first, then with the new size
        adapter.notifyItemRangeRemoved(1, oldSize)
        adapter.notifyItemRangeInserted(1, filterApps.size)
    }

    fun updateHeaderCount() {
        // This reads the same preference set as loadApps. A count of 0 shows the plain label, and
        // 3 shows buttonScrollshotAppsCount formatted with 3.
        val n = (getSharedPreferences("cts", MODE_PRIVATE).getStringSet("scrollshot_apps", emptySet()) ?: emptySet()).toHashSet().size
        header.findViewById<TextView>(R.id.scrollshotAppsCount).text =
            if (n == 0) getString(R.string.buttonScrollshotApps) else getString(R.string.buttonScrollshotAppsCount, n)
    }

    /**
     * The range is 20 to 80 in steps of 5, so v must be one of 20, 25, …, 80; Material's Slider
     * throws when its value is outside the range or off the step grid.
     */
    fun setupSlider(slider: Slider, v: Int, callback: (Int) -> Unit) {
        // drop the listeners of an earlier setup
        slider.clearOnChangeListeners()
        slider.valueFrom = 20f
        slider.valueTo = 80f
        slider.stepSize = 5f
        slider.setLabelFormatter(ComparingCallback(3, this))
        // The value is set before the change listener is added, so loading the stored value does
        // not invoke the callback.
        slider.value = v.toFloat()
        // APPLY
        slider.addOnChangeListener(SliderChangeHandler(1, callback))
    }
}
