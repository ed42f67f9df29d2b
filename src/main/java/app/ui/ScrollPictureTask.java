/*
 * Wraps a no-argument call chosen by kind; only a kind other than 0 touches ScrollPicture.
 */
package app.ui;

import eu.belnevik.circletoshare.capture.ScrollPicture;

/** Kind 0 does nothing; any other kind returns [ScrollPicture.alwaysTrue]. */
public final class ScrollPictureTask implements h1.a_2 {
    public final int kind;

    public ScrollPictureTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Y0.i_2.a;
            default:
                return ScrollPicture.alwaysTrue();
        }
    }
}
