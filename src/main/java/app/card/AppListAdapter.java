/*
 * Feeds the app list: position 0 is a fixed header view taken from the activity, and each later
 * position shows the AppEntry at that index minus one in activity.items. Binding a row sets its
 * label and shows a cached icon from appIconCache, or queues one ScrollTask per package on the
 * activity executor. It also sets the enable switch from the "scrollshot_apps" string set in the
 * "cts" preferences. updateItemState then shows or hides the per-app settings, and
 * AppSelectListener calls it again when the switch flips. Rows record their package in
 * boundPackage so loadedIcons can be adjusted when a row is rebound or recycled.
 */
package app.card;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import app.common.ClickListener;
import app.common.RemappingFunction;
import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public final class AppListAdapter extends RecyclerView.Adapter {
    public final ScrollshotSettingsActivity activity;

    public AppListAdapter(ScrollshotSettingsActivity scrollshotSettingsActivity) {
        super();
        this.activity = scrollshotSettingsActivity;
    }


    @Override
    public final int getItemCount() {
        // The extra one is the header row, so an empty items list still gives a count of 1.
        return ((List) this.activity.items).size() + 1;
    }



    @Override public final int getItemViewType(int position) {
        // View type 0 is the header and 1 an app row; onCreateViewHolder relies on exactly these
        // two values.
        return position == 0 ? 0 : 1;
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Drawable drawable;
        if (viewHolder instanceof AppViewHolder) {
            // Positions are shifted by one for the header, so position 1 maps to items index 0.
            AppEntry entry = (AppEntry) ((List) this.activity.items).get(position - 1);
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            String packageName = entry.packageName;
            // When the holder already shows this package, the loadedIcons bookkeeping for a
            // package switch is skipped.
            boolean sameApp = h1.f.a(appViewHolder.boundPackage, packageName);
            if (!sameApp) {
                String previousPackage = appViewHolder.boundPackage;
                if (previousPackage != null) {
                    // The package this holder showed before goes through computeIfPresent with
                    // RemappingFunction(5), so nothing happens when loadedIcons has no entry for
                    // it.
                    this.activity.loadedIcons.computeIfPresent(previousPackage, (new RemappingFunction(5))::b);
                }
                appViewHolder.boundPackage = packageName;
            }
            appViewHolder.title.setText(entry.label);
            ScrollshotSettingsActivity activity = this.activity;

            drawable = (Drawable) activity.appIconCache.get(packageName);
            // Setting even a null drawable clears the icon left over from the package this reused
            // holder showed before.
            appViewHolder.icon.setImageDrawable(drawable);
            if (drawable == null) {
                ExecutorService executorService = activity.executor;
                // Once the executor is shut down, no further loads are queued and the row stays
                // without an icon.
                if (!executorService.isShutdown()) {
                    if (!sameApp) {
                        // SumMerger adds 1 to an existing count, or stores 1 when the package has
                        // none yet.
                        activity.loadedIcons.merge(packageName, 1, new SumMerger());
                    }
                    // pendingApps.add returns false while a load for this package is in flight, so
                    // several rows showing the same app share one ScrollTask.
                    if (activity.pendingApps.add(packageName)) {
                        executorService.execute(new ScrollTask(activity, packageName, this, appViewHolder));
                    }
                }
            }
            // Old listeners are detached first, so the setChecked calls during binding do not fire
            // listeners that still hold the previous row's package and would write its
            // preferences.
            appViewHolder.enabledSwitch.setOnCheckedChangeListener(null);
            appViewHolder.handlesSwitch.setOnCheckedChangeListener(null);
            appViewHolder.snapSwitch.setOnCheckedChangeListener(null);
            Set stringSet = this.activity.getSharedPreferences("cts", 0).getStringSet("scrollshot_apps", Z0.r_2.f_2);
            // The stored set is copied before the lookup; when getStringSet returns null,
            // Z0.r_2.f_2 is copied instead.
            boolean contains = new HashSet(stringSet != null ? stringSet : Z0.r_2.f_2).contains(packageName);
            MaterialSwitch materialSwitch = appViewHolder.enabledSwitch;
            materialSwitch.setContentDescription(this.activity.getString(R.string.app_toggle_description, entry.label));
            materialSwitch.setChecked(contains);
            updateItemState(appViewHolder, packageName, contains);
            // The listener is attached after setChecked, so setting the initial state is not
            // treated as a user toggle.
            materialSwitch.setOnCheckedChangeListener(new AppSelectListener(this.activity, entry, this, viewHolder, this.activity));
            viewHolder.itemView.findViewById(R.id.open).setOnClickListener(new ClickListener(4, viewHolder));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        h1.f.e(viewGroup, "parent");
        if (viewType == 1) {
            View inflate = this.activity.getLayoutInflater().inflate(R.layout.item_app, viewGroup, false);
            h1.f.d(inflate, "inflate(...)");
            return new AppViewHolder(inflate);
        } else {
            // The header is a single view owned by the activity, so the same instance is wrapped
            // each time and must already exist.
            View headerView = this.activity.headerView;
            if (headerView == null) {
                h1.f.g("header");
                throw null;
            }
            RecyclerView.ViewHolder headerViewHolder = new HeaderViewHolder(headerView);
            // The header holder is kept out of the recycled pool because its one view cannot back
            // several holders.
            headerViewHolder.setIsRecyclable(false);
            return headerViewHolder;
        }
    }



    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        h1.f.e(viewHolder, "holder");
        if (viewHolder instanceof AppViewHolder) {
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            // A recycled row's package goes through the same computeIfPresent call used on
            // rebinding; boundPackage itself is not cleared here.
            String packageName = appViewHolder.boundPackage;
            if (packageName != null) {
                this.activity.loadedIcons.computeIfPresent(packageName, (new RemappingFunction(5))::b);
            }
        }
    }

    /**
     * Gives one row its selected or unselected look and, when selected, loads that package's
     * stored settings into its controls. onBindViewHolder calls it on every bind and
     * AppSelectListener after each toggle.
     */
    public final void updateItemState(AppViewHolder viewHolder, String packageName, boolean selected) {
        // 0 and 8 are View.VISIBLE and View.GONE, so the settings panel takes no space for
        // unselected apps.
        int visibility = selected ? 0 : 8;
        viewHolder.settingsPanel.setVisibility(visibility);
        // Selected apps get a 1dp outline and a tinted card
        int strokeWidth = 0;
        if (selected) {
            // Density turns 1dp into pixels and the cast truncates: a density of 2.75 gives 2px,
            // and 0.75 would give 0px.
            strokeWidth = (int) (1 * this.activity.getResources().getDisplayMetrics().density);
        }
        viewHolder.card.setStrokeWidth(strokeWidth);
        // A colour of 0 is fully transparent, which removes the tint from unselected cards.
        viewHolder.card.setCardBackgroundColor(selected ? k.x_2.k(viewHolder.card, 2130903310) : 0);
        if (selected) {
            Slider stepSlider = viewHolder.stepSlider;
            // These are detached before the setChecked calls below, so loading the stored values
            // does not write them back.
            viewHolder.handlesSwitch.setOnCheckedChangeListener(null);
            viewHolder.snapSwitch.setOnCheckedChangeListener(null);
            ScrollshotSettingsActivity scrollshotSettingsActivity = this.activity;
            // Each slider receives this package's current value and a StepSaveAction that saves
            // changes, mode 0 for the normal step and mode 1 for sideways.
            scrollshotSettingsActivity.bindSlider(stepSlider, ScrollshotUtil.getCaptureStep(scrollshotSettingsActivity, packageName), new StepSaveAction(this.activity, packageName, 0));
            Slider stepSidewaysSlider = viewHolder.stepSidewaysSlider;
            this.activity.bindSlider(stepSidewaysSlider, ScrollshotUtil.getCaptureStepSideways(this.activity, packageName), new StepSaveAction(this.activity, packageName, 1));
            MaterialSwitch materialSwitch = viewHolder.handlesSwitch;
            materialSwitch.setChecked(ScrollshotUtil.getHandlesEnabled(this.activity, packageName));
            materialSwitch.setOnCheckedChangeListener(new PrefToggleListener(this.activity, packageName, 0));
            MaterialSwitch snapSwitch = viewHolder.snapSwitch;
            snapSwitch.setChecked(ScrollshotUtil.getSnapToContent(this.activity, packageName));
            snapSwitch.setOnCheckedChangeListener(new PrefToggleListener(this.activity, packageName, 1));
        }
    }
}
