package eu.belnevik.circletoshare.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Combines the element boxes found in the frames of a scroll capture.
 */
public final class ScrollSnap {
    /** With several frames, boxes at least this share of the scrolling area's height are dropped. */
    private static final float TALL = 0.8F;

    public static final ScrollSnap INSTANCE = new ScrollSnap();

    private ScrollSnap() {
    }

    /**
     * Collects the boxes of all frames in picture coordinates without duplicates. Boxes in the
     * fixed top bar are kept only from the topmost frame, boxes in the fixed bottom bar only from
     * the lowest one.
     */
    public static List<int[]> boxesInPicture(List<FrameElements> frames, int height) {
        java.util.Objects.requireNonNull(frames);
        // Returns early when there are no frames, because the min and max searches below need at
        // least one frame.
        if (frames.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        Iterator<FrameElements> iterator = frames.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        // leadTop is the smallest frame offset and lastTop the largest. Several frames can share
        // either value.
        int leadTop = iterator.next().getTop();
        while (iterator.hasNext()) {
            int frameTop = iterator.next().getTop();
            if (leadTop > frameTop) {
                leadTop = frameTop;
            }
        }
        Iterator<FrameElements> again = frames.iterator();
        if (!again.hasNext()) {
            throw new NoSuchElementException();
        }
        int lastTop = again.next().getTop();
        while (again.hasNext()) {
            int frameTop = again.next().getTop();
            if (lastTop < frameTop) {
                lastTop = frameTop;
            }
        }
        HashSet seen = new HashSet();
        ArrayList kept = new ArrayList();
        for (FrameElements elements : frames) {
            int fixedTop = elements.getFixedTop();
            int fixedBottom = height - elements.getFixedBottom();
            // With height 2000, a fixed top of 100 and a fixed bottom of 200, the area runs from
            // 100 to 1800. Boxes 1360 or taller are then dropped.
            float maxBoxHeight = (fixedBottom - fixedTop) * TALL;
            for (int[] box : elements.getBoxes()) {
                int left = box[0];
                int top = box[1];
                int right = box[2];
                int bottom = box[3];
                // The height drop applies only when there is more than one frame.
                if (frames.size() > 1 && bottom - top >= maxBoxHeight) {
                    continue;
                }
                // A box is kept only if it lies inside the scrolling area, wholly in the top bar
                // of a topmost frame, or wholly in the bottom bar of a lowest frame. Boxes
                // crossing a bar edge are dropped.
                boolean inScrollingArea = top >= fixedTop && bottom <= fixedBottom;
                boolean above = bottom <= fixedTop && elements.getTop() == leadTop;
                boolean below = top >= fixedBottom && elements.getTop() == lastTop;
                if (!inScrollingArea && !above && !below) {
                    continue;
                }
                // The key is in picture coordinates, so an element seen in overlapping frames is
                // kept once. The list compares by value, which lets the set detect the repeat.
                Collection key = Arrays.asList(
                        left, elements.getTop() + top, right, elements.getTop() + bottom);
                java.util.Objects.requireNonNull(key);
                if (seen.add(key)) {
                    int[] values = new int[key.size()];
                    int index = 0;
                    for (Object obj : key) {
                        values[index] = ((Number) obj).intValue();
                        index++;
                    }
                    kept.add(values);
                }
            }
        }
        return kept;
    }
}
