/*
 * Immutable pair of a scale value and its source Block.
 */
package app.ocr;

public final class ScaleInfo {
    public final float scale;
    public final Block source;

    public ScaleInfo(float scale, Block source) {
        this.scale = scale;
        this.source = source;
    }
}
