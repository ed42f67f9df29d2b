/*
 * Looks up and keeps the views of one app row once, so binding reads fields instead of searching
 * the view tree each time. Every id must exist in the inflated layout, and each found view is cast
 * to the control type the adapter uses.
 */
package app.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import eu.belnevik.circletoshare.R;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView card;
    public final ImageView icon;

    /**
     * The package this row currently shows, null until the first bind. The adapter changes it on
     * binding, and IconLoadTask compares against it so a late icon reaches only rows still showing
     * that package.
     */
    public String boundPackage;
    public final TextView title;
    public final MaterialSwitch enabledSwitch;
    /**
     * The adapter switches its visibility from the app's selected state.
     */
    public final View settingsPanel;
    public final Slider stepSlider;
    public final Slider stepSidewaysSlider;
    public final MaterialSwitch handlesSwitch;
    public final MaterialSwitch snapSwitch;

    public AppViewHolder(View view) {
        super(view);
        View card = view.findViewById(R.id.card);
        h1.f.d(card, "findViewById(...)");
        this.card = (MaterialCardView) card;

        View icon = view.findViewById(R.id.icon);
        h1.f.d(icon, "findViewById(...)");
        this.icon = (ImageView) icon;
        View title = view.findViewById(R.id.title);
        h1.f.d(title, "findViewById(...)");
        this.title = (TextView) title;
        View enabledSwitch = view.findViewById(R.id.enabled);
        h1.f.d(enabledSwitch, "findViewById(...)");
        this.enabledSwitch = (MaterialSwitch) enabledSwitch;
        View settingsPanel = view.findViewById(R.id.settings_panel);
        h1.f.d(settingsPanel, "findViewById(...)");
        this.settingsPanel = settingsPanel;
        View stepSlider = view.findViewById(R.id.step_slider);
        h1.f.d(stepSlider, "findViewById(...)");
        this.stepSlider = (Slider) stepSlider;
        View stepSidewaysSlider = view.findViewById(R.id.step_sideways_slider);
        h1.f.d(stepSidewaysSlider, "findViewById(...)");
        this.stepSidewaysSlider = (Slider) stepSidewaysSlider;
        View handlesSwitch = view.findViewById(R.id.handles_switch);
        h1.f.d(handlesSwitch, "findViewById(...)");
        this.handlesSwitch = (MaterialSwitch) handlesSwitch;
        View snapSwitch = view.findViewById(R.id.snap_switch);
        h1.f.d(snapSwitch, "findViewById(...)");
        this.snapSwitch = (MaterialSwitch) snapSwitch;
    }
}
