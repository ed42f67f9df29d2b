/*
 * Immutable pair of a Block and its top edge on the page.
 */
package app.ocr;

public final class ScaleInfo {
    public final float top;
    public final Block block;

    public ScaleInfo(float top, Block block) {
        this.top = top;
        this.block = block;
    }
}
