/*
 * CancelClickListener calls onCancel through CropView2's callbacks field when that field is
 * non-null.
 */
package app.crop;

import android.graphics.Rect;

import app.capture.ShareAction;

/**
 * Receives the user's actions from CropView2: a cancel, or a delivery of a
 * target together with a crop rectangle.
 */
public interface TargetListener {
    void onCancel();
    void onDeliver(ShareAction target, Rect cropRect);
}
