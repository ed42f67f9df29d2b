package app.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import eu.belnevik.circletoshare.R;

/**
 * Holder for one app row; every child view is looked up once, at construction.
 */
public final class AppViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView card;
    public final ImageView icon;

    /**
     * Package this row shows; null until first bind. Compared on rebind and when a loaded icon
     * arrives.
     */
    public String boundPackage;
    public final TextView title;
    public final MaterialSwitch enabledSwitch;
    /**
     * Shown only while the app is selected.
     */
    public final View settingsPanel;
    public final Slider stepSlider;
    public final Slider stepSidewaysSlider;
    public final MaterialSwitch handlesSwitch;
    public final MaterialSwitch snapSwitch;

    public AppViewHolder(View view) {
        super(view);
        // Each cast assumes item_app declares the id with this view type; a mismatch throws
        // ClassCastException here.
        View findViewById = view.findViewById(R.id.card);
        h1.f.d(findViewById, "findViewById(...)");
        this.card = (MaterialCardView) findViewById;

        View findViewById2 = view.findViewById(R.id.icon);
        h1.f.d(findViewById2, "findViewById(...)");
        this.icon = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.title);
        h1.f.d(findViewById3, "findViewById(...)");
        this.title = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.enabled);
        h1.f.d(findViewById4, "findViewById(...)");
        this.enabledSwitch = (MaterialSwitch) findViewById4;
        View findViewById5 = view.findViewById(R.id.settings_panel);
        h1.f.d(findViewById5, "findViewById(...)");
        this.settingsPanel = findViewById5;
        View findViewById6 = view.findViewById(R.id.step_slider);
        h1.f.d(findViewById6, "findViewById(...)");
        this.stepSlider = (Slider) findViewById6;
        View findViewById7 = view.findViewById(R.id.step_sideways_slider);
        h1.f.d(findViewById7, "findViewById(...)");
        this.stepSidewaysSlider = (Slider) findViewById7;
        View findViewById8 = view.findViewById(R.id.handles_switch);
        h1.f.d(findViewById8, "findViewById(...)");
        this.handlesSwitch = (MaterialSwitch) findViewById8;
        View findViewById9 = view.findViewById(R.id.snap_switch);
        h1.f.d(findViewById9, "findViewById(...)");
        this.snapSwitch = (MaterialSwitch) findViewById9;
    }
}
