/*
 * Settings screen for scroll screenshots: two sliders and a switch sit in a header row of a
 * RecyclerView, with a collapsible, searchable list of apps below them. onCreate binds the header
 * controls to stored values, restores the search text and the open state, and loads apps on a
 * single background thread if the list was open. updateSettingsUi is the one method that redraws
 * the header state and refilters items from allItems and searchQuery, so callers change those
 * fields first and then call it. The chosen apps are read from the SharedPreferences file "cts"
 * under "scrollshot_apps" by both loadInstalledApps and updateSelectedCount.
 */
package eu.belnevik.circletoshare;

import A0.b;

import L.E_2;
import L.L_2;

import O.e_2;

import Z0.p_2;
import Z0.r_2;

import app.card.AppEntry;
import app.card.AppListAdapter;
import app.card.AppThreadFactory;
import app.card.ScrollTask;
import app.card.ScrollshotUtil;
import app.card.SearchFocusListener;
import app.card.SearchTextWatcher;
import app.card.SearchToggleListener;
import app.card.SliderListener;
import app.card.StepPrefWriter;
import app.card.SwitchListener;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import e.h_2;

import g1.l_2;

import h1.f;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import n1.k_2;

import ui.ClickListener;
import ui.InsetsListener;
import ui.SliderLabelFormatter;

public final class ScrollshotSettingsActivity extends h_2 {
    public static final int INITIAL_COUNT = 0;
    /**
     * One worker thread, so app-loading tasks run one after another off the main thread; onDestroy
     * stops it.
     */
    public final ExecutorService executor;
    /**
     * Holds at most 48 entries, because a plain LruCache counts each entry as size 1.
     */
    public final LruCache appIconCache = new LruCache(48);
    public final HashSet pendingApps = new HashSet();
    public final ConcurrentHashMap loadedIcons = new ConcurrentHashMap();
    /**
     * Full app list behind the filter; while it is null, updateSettingsUi shows a status text and
     * hides the search field.
     */
    public List allItems;
    public final AppListAdapter adapter;
    public boolean appsOpen;
    /**
     * Rows currently shown; updateSettingsUi casts it to List, so it must always hold a List.
     */
    public Object items;
    public View headerView;
    public String searchQuery;

    public ScrollshotSettingsActivity() {
        ExecutorService executor = Executors.newSingleThreadExecutor(new AppThreadFactory(0));
        this.executor = executor;
        this.items = p_2.f_2;
        this.searchQuery = "";
        this.adapter = new AppListAdapter(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b.l0(getWindow(), false);
        this.setContentView(2131427358);
        View rootView = this.findViewById(2131231114);
        E_2.k(rootView, new InsetsListener(4));
        View backButton = this.findViewById(2131230828);
        ClickListener backListener = new ClickListener(3, this);
        backButton.setOnClickListener(backListener);
        RecyclerView recyclerView = (RecyclerView) this.findViewById(2131230807);
        LinearLayoutManager layoutManager = new LinearLayoutManager(1);
        recyclerView.setLayoutManager(layoutManager);
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false, so the header gets the RecyclerView's layout parameters but is
        // not added to it here.
        View headerView = inflater.inflate(2131427375, recyclerView, false);
        this.headerView = headerView;
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(this.adapter);
        View header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        View view = header.findViewById(2131231140);
        f.d(view, "findViewById(...)");
        StepPrefWriter stepWriter = new StepPrefWriter(this, 0);
        // Each slider starts at its stored value and gets its own StepPrefWriter; the two writers
        // differ only in their int argument, 0 here and 1 for the sideways slider.
        this.bindSlider((Slider) view, ScrollshotUtil.getCaptureStep(this, null), stepWriter);
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        view = header.findViewById(2131231141);
        f.d(view, "findViewById(...)");
        StepPrefWriter sidewaysWriter = new StepPrefWriter(this, 1);
        this.bindSlider((Slider) view, ScrollshotUtil.getCaptureStepSideways(this, null), sidewaysWriter);
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        MaterialSwitch handlesSwitch = (MaterialSwitch) header.findViewById(2131231172);
        handlesSwitch.setChecked(ScrollshotUtil.getHandlesEnabled(this, null));
        handlesSwitch.setOnCheckedChangeListener(new SwitchListener(this, 0));
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        EditText searchField = (EditText) header.findViewById(2131230809);
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        View toggleButton = header.findViewById(2131230806);
        f.b(toggleButton);
        L_2.h(toggleButton, new e_2(1));
        toggleButton.setOnClickListener(new SearchToggleListener(this, searchField));
        SearchFocusListener focusListener = new SearchFocusListener(recyclerView, searchField);
        searchField.setOnFocusChangeListener(focusListener);
        String query;
        // A missing bundle and a missing "query" key both fall back to an empty query.
        if (savedInstanceState == null || (query = savedInstanceState.getString("query")) == null) {
            query = "";
        }
        this.searchQuery = query;
        // The text is set before the watcher is added, so restoring it does not pass through
        // SearchTextWatcher.
        searchField.setText(query);
        SearchTextWatcher textWatcher = new SearchTextWatcher(this);
        searchField.addTextChangedListener(textWatcher);
        boolean open = false;
        if (savedInstanceState != null) {
            open = savedInstanceState.getBoolean("apps_open");
        }
        this.appsOpen = open;
        // The list was open before recreation, so apps are loaded again at once instead of waiting
        // for the toggle.
        if (open) {
            this.loadInstalledApps();
        }
        this.updateSettingsUi();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued tasks and interrupts the one running.
        this.executor.shutdownNow();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        f.e(outState, "outState");
        super.onSaveInstanceState(outState);
        boolean open = this.appsOpen;
        outState.putBoolean("apps_open", open);
        String query = this.searchQuery;
        outState.putString("query", query);
    }

    public final void loadInstalledApps() {
        Set emptySet = r_2.f_2;
        Set stored = this.getSharedPreferences("cts", 0).getStringSet("scrollshot_apps", emptySet);
        // Works on a copy, so the task gets its own set and the one SharedPreferences returned
        // stays untouched; a null result becomes emptySet.
        HashSet selected = new HashSet(stored != null ? stored : emptySet);
        PackageManager packageManager = this.getPackageManager();
        ScrollTask task = new ScrollTask(this, packageManager, selected, 1);
        this.executor.execute(task);
    }

    public final void updateSettingsUi() {
        this.updateSelectedCount();
        View header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        View toggleButton = header.findViewById(2131230806);
        f.d(toggleButton, "findViewById(...)");
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        View toggleIcon = header.findViewById(2131230805);
        f.d(toggleIcon, "findViewById(...)");
        b.s0(toggleButton, toggleIcon, this.appsOpen);
        Iterable apps = this.allItems;
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        TextView statusView = (TextView) header.findViewById(2131230808);
        // Shows the first string only while the list is open and allItems is still null, otherwise
        // the second; the view is hidden (8) only when the list is open and loaded.
        statusView.setText(this.appsOpen && apps == null ? 2131755273 : 2131755274);
        statusView.setVisibility(this.appsOpen && apps != null ? 8 : 0);
        header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        // The search field is shown (0) only when the list is open and loaded, the same case in
        // which the status text is hidden.
        header.findViewById(2131230809).setVisibility(!this.appsOpen || apps == null ? 8 : 0);
        // The old count must be read before items is replaced, since the adapter is told the old
        // size first and the new size after.
        int oldSize = ((List) this.items).size();
        Object filtered;
        // Example: open, allItems holding three apps, and a query that only one label passes under
        // k_2.w, so items becomes a one-element list; when closed or not loaded, items becomes
        // p_2.f_2 whatever the query.
        if (this.appsOpen && apps != null) {
            String query = k_2.B(this.searchQuery).toString();
            ArrayList matches = new ArrayList();
            filtered = matches;
            for (Object next : apps) {
                String label = ((AppEntry) next).label;
                if (k_2.w(label, query, true)) {
                    matches.add(next);
                }
            }
        } else {
            filtered = p_2.f_2;
        }
        this.items = filtered;
        a0.E_2 listAdapter = this.adapter;
        listAdapter.a.c(oldSize);
        int newSize = ((List) this.items).size();
        listAdapter.a.b(newSize);
    }

    public final void updateSelectedCount() {
        Set emptySet = r_2.f_2;
        Set stored = this.getSharedPreferences("cts", 0).getStringSet("scrollshot_apps", emptySet);
        int size = new HashSet(stored != null ? stored : emptySet).size();
        View header = this.headerView;
        if (header == null) {
            f.g("header");
            throw null;
        }
        ((TextView) header.findViewById(2131230810))
                .setText(size == 0 ? this.getString(2131755271) : this.getString(2131755272, Integer.valueOf(size)));
    }

    /**
     * Sets a range of 20 to 80 in steps of 5, so the allowed values are 20, 25, ..., 80 and the
     * value passed in should be one of them. r is cleared first and the SliderListener wrapping
     * onChanged is added only after setValue, so rebinding leaves one such listener and the start
     * value is in place before onChanged is attached.
     */
    public final void bindSlider(Slider slider, int value, l_2 onChanged) {
        slider.r.clear();
        float bound = 20.0F;
        slider.setValueFrom(bound);
        bound = 80.0F;
        slider.setValueTo(bound);
        bound = 5.0F;
        slider.setStepSize(bound);
        SliderLabelFormatter formatter = new SliderLabelFormatter(this);

        slider.setLabelFormatter(formatter);
        slider.setValue((float) value);
        SliderListener listener = new SliderListener(1, onChanged);
        slider.r.add(listener);
    }
}
