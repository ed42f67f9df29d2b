/*
 * Holds a media Uri and its label in final fields, set once by the constructor.
 */
package app.capture;

import android.net.Uri;

/**
 * CapturedImage — a media URI and its label.
 */
public final class CapturedImage {

    /** URI of the media. */
    public final Uri uri;
    /** Label of the media. */
    public final String label;

    public CapturedImage(Uri uri, String label) {
        this.uri = uri;
        this.label = label;
    }
}
