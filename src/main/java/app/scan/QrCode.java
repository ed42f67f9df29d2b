/*
 * A value object for one decoded QR code, holding its text and its bounds in bitmap pixels. Two
 * codes are equal only when both the text and the bounds are equal. hashCode uses the same two
 * fields, as the bounds hash plus 31 times the text hash.
 */
package app.scan;

import android.graphics.Rect;

import intrinsics.Intrinsics;

public final class QrCode {
    public final String text;
    public final Rect bounds;

    public QrCode(String text, Rect rect) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.bounds = rect;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof QrCode)) return false;
        QrCode qrCode = (QrCode) o;
        if (!Intrinsics.areEqual(text, qrCode.text)) return false;
        if (!Intrinsics.areEqual(bounds, qrCode.bounds)) return false;
        return true;
    }

    @Override
    public final int hashCode() {

        return bounds.hashCode() + (text.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "QrCode(text=" + text + ", bounds=" + bounds + ")";
    }
}
