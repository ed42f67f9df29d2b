package eu.belnevik.circletoshare.capture;

import java.util.List;

/** The element boxes seen in one frame, with the frame's offset in the picture and the heights
 * of its fixed top and bottom bars. */
public final class FrameElements {
    private final int top;
    private final int fixedTop;
    private final int fixedBottom;
    private final List<int[]> boxes;

    /**
     * Box coordinates are relative to the frame, and top shifts them into the picture. ScrollSnap
     * reads each array as left, top, right, bottom.
     */
    public FrameElements(int top, int fixedTop, int fixedBottom, List<int[]> boxes) {
        h1.f.e(boxes, "boxes");
        this.top = top;
        this.fixedTop = fixedTop;
        this.fixedBottom = fixedBottom;
        this.boxes = boxes;
    }

    public final List<int[]> getBoxes() {
        return this.boxes;
    }

    public final int getFixedBottom() {
        return this.fixedBottom;
    }

    public final int getFixedTop() {
        return this.fixedTop;
    }

    public final int getTop() {
        return this.top;
    }
}
