/*
 * Holds a media Uri and its label in final fields, set once by the constructor.
 */
package app.capture;

import android.net.Uri;

/**
 * MediaRef — a media URI and its label.
 */
public final class MediaRef {

    /** URI of the media. */
    public final Uri uri;
    /** Label of the media. */
    public final String label;

    public MediaRef(Uri uri, String label) {
        this.uri = uri;
        this.label = label;
    }
}
