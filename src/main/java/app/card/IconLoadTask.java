/*
 * Runnable with two uses chosen by mode; its arguments are untyped fields whose real types depend
 * on that mode. Mode 0 finishes an icon load for the settings screen: it clears the pending mark,
 * caches the drawable and sets it on rows that show that package. Other modes pass the fields to
 * ScrollCapture.beginSignatureCheck as the capture, a Bitmap and two further arguments.
 */
package app.card;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.capture.ScrollCapture;

public final class IconLoadTask implements Runnable {
    public final int mode;
    public final Object owner;

    public final Object key;

    public final Object drawable;
    public final Object holder;

    public IconLoadTask(Object owner, Object key, Object drawable, Object holder, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
        this.drawable = drawable;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ScrollshotSettingsActivity scrollshotSettingsActivity = (ScrollshotSettingsActivity) this.owner;
                // The pending mark is cleared before the null check, so a load that produced no
                // drawable lets a later bind queue the package again.
                scrollshotSettingsActivity.pendingApps.remove((String) this.key);
                Drawable drawable = (Drawable) this.drawable;
                // Once the activity is destroyed, nothing is cached or shown.
                if (drawable != null && !scrollshotSettingsActivity.isDestroyed()) {
                    scrollshotSettingsActivity.appIconCache.put((String) this.key, drawable);
                    AppViewHolder viewHolder = (AppViewHolder) this.holder;
                    // The requesting holder may now show another app, so the icon is applied to it
                    // only if it is still bound to this key.
                    if (h1.f.a(viewHolder.boundPackage, (String) this.key)) {
                        viewHolder.icon.setImageDrawable(drawable);
                    }
                    // Also refresh every visible row that is bound to this package
                    RecyclerView recyclerView = scrollshotSettingsActivity.findViewById(R.id.list);
                    int childCount = recyclerView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        RecyclerView.ViewHolder recyclerChild = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                        AppViewHolder rowHolder = null;
                        if (recyclerChild instanceof AppViewHolder) {
                            rowHolder = (AppViewHolder) recyclerChild;
                        }
                        if (rowHolder != null &&
                                h1.f.a(rowHolder.boundPackage, (String) this.key)) {
                            rowHolder.icon.setImageDrawable(drawable);
                        }
                    }
                }
                return;
            default: ScrollCapture.beginSignatureCheck((ScrollCapture) this.owner, (Bitmap) this.key,
                    (g1.a_2) this.drawable, (g1.l_2) this.holder);
        }
    }
}
