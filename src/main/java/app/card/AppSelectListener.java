/*
 * Saves an app's on/off choice from its row switch and then refreshes the row. Turning an app off
 * drops it from the "scrollshot_apps" set along with its four per-app keys. Turning it on adds it
 * and seeds the per-app step, sideways step, handles and snap keys from the global values. Each
 * branch writes the new set in the same editor apply, then the adapter restyles the row and the
 * owner refreshes its selected count.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import eu.belnevik.circletoshare.ScrollshotSettingsActivity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AppSelectListener implements CompoundButton.OnCheckedChangeListener {
    public final ScrollshotSettingsActivity activity;
    public final AppEntry entry;
    public final AppListAdapter adapter;
    public final RecyclerView.ViewHolder holder;
    /**
     * The adapter passes the same activity as both activity and owner; owner is used only for the
     * count refresh.
     */
    public final ScrollshotSettingsActivity owner;

    public AppSelectListener(ScrollshotSettingsActivity activity, AppEntry appEntry, AppListAdapter appListAdapter, RecyclerView.ViewHolder viewHolder, ScrollshotSettingsActivity scrollshotSettingsActivity) {
        this.activity = activity;
        this.entry = appEntry;
        this.adapter = appListAdapter;
        this.holder = viewHolder;
        this.owner = scrollshotSettingsActivity;
    }


    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        h1.f.e(compoundButton, "<unused var>");
        AppEntry appEntry = this.entry;
        Context context = this.activity;
        String packageName = appEntry.packageName;
        h1.f.e(packageName, "packageName");
        Set stringSet = context.getSharedPreferences("cts", 0).getStringSet("scrollshot_apps", Z0.r_2.f_2);
        HashSet hashSet = new HashSet(stringSet != null ? stringSet : Z0.r_2.f_2);
        // A new set is filled because Android requires that the set returned by getStringSet not
        // be modified.
        Set selected = new LinkedHashSet(hashSet);
        SharedPreferences.Editor edit = context.getSharedPreferences("cts", 0).edit();
        // When the switch is checked but the package is already in the set, nothing is written and
        // the existing per-app values stay; the row is still restyled below.
        if (!checked) {
            selected.remove(packageName);
            edit.remove(ScrollshotUtil.scrollshotAppKey(packageName, "step")).remove(ScrollshotUtil.scrollshotAppKey(packageName, "step_sideways")).remove(ScrollshotUtil.scrollshotAppKey(packageName, "handles")).remove(ScrollshotUtil.scrollshotAppKey(packageName, "snap"));
            edit.putStringSet("scrollshot_apps", selected).apply();
        } else if (selected.add(packageName)) {
            // A newly selected app starts with the current global settings
            edit.putInt(ScrollshotUtil.scrollshotAppKey(packageName, "step"), ScrollshotUtil.getCaptureStep(context, null)).putInt(ScrollshotUtil.scrollshotAppKey(packageName, "step_sideways"), ScrollshotUtil.getCaptureStepSideways(context, null)).putBoolean(ScrollshotUtil.scrollshotAppKey(packageName, "handles"), ScrollshotUtil.getHandlesEnabled(context, null)).putBoolean(ScrollshotUtil.scrollshotAppKey(packageName, "snap"), ScrollshotUtil.getSnapToContent(context, null));
            edit.putStringSet("scrollshot_apps", selected).apply();
        }
        this.adapter.updateItemState((AppViewHolder) this.holder, packageName, checked);
        this.owner.updateSelectedCount();
    }

}
