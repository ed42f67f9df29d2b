/*
 * Finds text regions in a packed-RGB pixel grid and hands them to a LineRecognizer. process
 * decides whether the image is long enough to need overlapping slices, calls detectRegions on each
 * slice or on the whole grid, and records the time taken in elapsedMillis. detectRegions
 * downscales, pads thin images, picks one candidate entry by scale factor, and runs its model on a
 * planar float tensor built by toFloatArray. It then thresholds and dilates the score map,
 * flood-fills connected regions, turns each surviving region into an expanded box in grid
 * coordinates, and orders the boxes into lines. recognitionNanos and linesRead are reset on each process
 * call.
 */
package app.ocr;

import app.ui.NamedThreadFactory;
import app.ui.SwitchFunction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ImageAnalyzer {
    public final SwitchFunction modelsForWorker;
    public final ExecutorService executor;
    public final AtomicLong recognitionNanos;
    public final AtomicInteger linesRead;
    /**
     * Milliseconds spent in the last process call before the LineRecognizer is built; volatile so
     * reads from other threads see the latest value.
     */
    public volatile long elapsedMillis;

    /**
     * Entries that detectRegions chooses from; an empty list makes detectRegions throw
     * NoSuchElementException.
     */
    public final List candidates;
    public final ArrayList characters;

    public ImageAnalyzer(List candidates, SwitchFunction modelsForWorker, ArrayList characters) {
        this.candidates = candidates;
        this.modelsForWorker = modelsForWorker;
        this.characters = characters;
        this.executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(4));
        this.recognitionNanos = new AtomicLong();
        this.linesRead = new AtomicInteger();
    }

    /**
     * Largest factor, capped at 1, that fits a width x height image inside the entry's width and
     * height. For example, 1000x500 into 640x640 gives min(1, 0.64, 1.28) = 0.64, and images
     * already smaller than the entry give 1, so they are never enlarged.
     */
    public static final float scaleFactor(int width, int height, LoaderEntry entry) {
        return Math.min(1.0f, Math.min((float) entry.width / (float) width, (float) entry.height / (float) height));
    }

    /**
     * Copies columns left to right-1 of rows top to bottom-1, one row per arraycopy; callers must
     * keep 0 <= left < right <= width and 0 <= top < bottom <= height. For block width 10,
     * crop(block, 2, 1, 5, 3) copies 3 pixels from offsets 12 and 22.
     */
    public static IntGrid crop(IntGrid block, int left, int top, int right, int bottom) {
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        int[] pixels = new int[cropWidth * cropHeight];
        for (int y = top; y < bottom; y++) {
            System.arraycopy(block.data, (block.width * y) + left, pixels, (y - top) * cropWidth, cropWidth);
        }
        return new IntGrid(cropWidth, cropHeight, pixels);
    }

    // Bilinear resize into planar RGB floats normalized to [-1, 1]
    public static float[] toFloatArray(IntGrid block, int offsetX, int offsetY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int stride, int rows) {
        // The result holds three planes of rows*stride floats, one per color byte; only the
        // dstWidth x dstHeight corner of each plane is written, and the rest stays 0.
        int planeSize = rows * stride;
        float[] result = new float[planeSize * 3];
        float ratioX = (float) srcWidth / dstWidth;
        float ratioY = (float) srcHeight / dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            int maxY = srcHeight - 1;
            // The sample position uses pixel-center alignment, (y + 0.5) * ratio - 0.5, passed to
            // coerceIn with bounds 0 and maxY; y1 is capped at maxY so the lower neighbor stays
            // inside the source on the last row.
            float srcY = RangesKt.coerceIn(((y + 0.5f) * ratioY) - 0.5f, 0.0f, maxY);
            int y0 = (int) srcY;
            int y1 = Math.min(y0 + 1, maxY);
            float fracY = srcY - y0;
            for (int x = 0; x < dstWidth; x++) {
                int maxX = srcWidth - 1;
                float srcX = RangesKt.coerceIn(((x + 0.5f) * ratioX) - 0.5f, 0.0f, maxX);
                int x0 = (int) srcX;
                int x1 = Math.min(x0 + 1, maxX);
                float fracX = srcX - x0;
                int[] data = block.data;
                int width = block.width;
                // offsetX and offsetY place the source rectangle inside block, so rows are
                // addressed with the full block width.
                int row0 = ((offsetY + y0) * width) + offsetX;
                int topLeft = data[row0 + x0];
                int topRight = data[row0 + x1];
                int row1 = ((offsetY + y1) * width) + offsetX;
                int bottomLeft = data[row1 + x0];
                int bottomRight = data[row1 + x1];
                int index = (y * stride) + x;
                for (int channel = 0; channel < 3; channel++) {
                    // Channel 0 takes bits 0-7, channel 1 bits 8-15 and channel 2 bits 16-23; the
                    // top byte is ignored.
                    int shift = channel * 8;
                    int tl = (topLeft >> shift) & 255;
                    int bl = (bottomLeft >> shift) & 255;
                    float topValue = (((topRight >> shift) & 255) - tl) * fracX + tl;
                    // Interpolates along x on both rows, then along y, and maps 0..255 to -1..1:
                    // 255 becomes (1 - 0.5) / 0.5 = 1 and 0 becomes -1. Plane c starts at
                    // planeSize * c.
                    result[(planeSize * channel) + index] = ((((((bottomRight >> shift) & 255) - bl) * fracX + bl - topValue) * fracY + topValue) / 255.0f - 0.5f) / 0.5f;
                }
            }
        }
        return result;
    }

    public final LineRecognizer process(IntGrid block, Function0<Boolean> isCancelled) {
        long startTime = System.nanoTime();
        this.recognitionNanos.set(0L);
        this.linesRead.set(0);
        ArrayList<LineGroup> tiles = new ArrayList();

        int height = block.height;
        // Tall means more than 2000 rows and more than twice as high as wide; the wide test below
        // is the same with the axes swapped.
        boolean tall = height > 2000 && height > block.width * 2;
        int width = block.width;
        // Very long images are processed in overlapping slices along their long side
        if (tall || (width > 2000 && width > height * 2)) {
            int length = tall ? height : width;
            // Slices are at least 2000 long and at least as long as the short side, and
            // consecutive slices overlap by 200. For an 800x5000 image, step is 2000 and the
            // slices cover rows 0-2000, 1800-3800 and 3600-5000.
            int step = Math.max(2000, tall ? width : height);
            int start = 0;
            while (true) {
                int end = Math.min(length, start + step);
                boolean first = start == 0;
                boolean last = end == length;
                // Each slice becomes its own grid, and detectRegions receives the slice start as
                // the offset along the long side.
                LineGroup group = tall ? detectRegions(crop(block, 0, start, block.width, end), 0, start) : detectRegions(crop(block, start, 0, end, block.height), start, 0);
                ArrayList<float[]> kept = new ArrayList<>();
                for (Object roi : group.rois) {
                    float[] mapped = group.mapToSource((float[]) roi);
                    float low = tall ? mapped[1] : mapped[0];
                    float high = tall ? mapped[3] : mapped[2];
                    // The box midpoint along the long side, made relative to this slice's start.
                    float center = ((low + high) / 2) - start;
                    // Boxes whose centers lie within 100 of an inner slice edge are dropped. That
                    // margin is half the 200 overlap, so slice k keeps centers below start + step
                    // - 100, and the next slice, starting at start + step - 200, keeps centers
                    // from that same point on, splitting the overlap at its middle.
                    if ((first || center >= 100.0f) && (last || center < step - 100)) {
                        kept.add((float[]) roi);
                    }
                }
                // kept holds the unmapped boxes; every other LineGroup value is carried over from
                // the slice's group.
                tiles.add(new LineGroup(group.source, kept, group.scaleX, group.scaleY, group.padding, group.offsetX, group.offsetY));
                if (last) {
                    break;
                } else {
                    start += step - 200;
                }
            }
        } else {
            tiles.add(detectRegions(block, 0, 0));
        }
        // The timing covers detection only, in whole milliseconds converted from nanoTime.
        this.elapsedMillis = (System.nanoTime() - startTime) / 1000000;
        return new LineRecognizer(this, tiles, isCancelled);
    }

    public final LineGroup detectRegions(IntGrid block, int offsetX, int offsetY) {
        int width = block.width;
        int height = block.height;
        int maxSide = Math.max(width, height);
        IntGrid intGrid;
        // Downscale so that the longer side is at most 2000 pixels
        if (maxSide > 2000) {
            // For a 3000x1500 grid, scale is 2000/3000 and the result is 2000x1000; each side is
            // truncated by the int cast.
            float scale = 2000.0f / maxSide;
            float srcWidth = width;
            int scaledWidth = (int) (srcWidth * scale);
            float srcHeight = height;
            int scaledHeight = (int) (scale * srcHeight);
            int[] pixels = new int[scaledWidth * scaledHeight];
            float ratioX = srcWidth / scaledWidth;
            float ratioY = srcHeight / scaledHeight;
            for (int y = 0; y < scaledHeight; y++) {
                int maxY = height - 1;
                // Uses the same pixel-center sampling as toFloatArray, with neighbors capped at
                // the last row and column.
                float srcY = RangesKt.coerceIn(((y + 0.5f) * ratioY) - 0.5f, 0.0f, maxY);
                int y0 = (int) srcY;
                int y1 = Math.min(y0 + 1, maxY);
                float fracY = srcY - y0;
                for (int x = 0; x < scaledWidth; x++) {
                    int maxX = width - 1;
                    float srcX = RangesKt.coerceIn(((x + 0.5f) * ratioX) - 0.5f, 0.0f, maxX);
                    int x0 = (int) srcX;
                    int x1 = Math.min(x0 + 1, maxX);
                    float fracX = srcX - x0;
                    // Each output pixel packs the three interpolated low bytes back at their
                    // shifts; the top byte stays 0.
                    int[] shifts = new int[]{0, 8, 16};
                    int color = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        int shift = shifts[channel];
                        int row0 = y0 * width;
                        int[] data = block.data;
                        int topLeft = (data[row0 + x0] >> shift) & 255;
                        int topRight = data[row0 + x1];
                        int row1 = y1 * width;
                        int bottomLeft = (data[row1 + x0] >> shift) & 255;
                        int bottomRight = data[row1 + x1];
                        float topValue = (((topRight >> shift) & 255) - topLeft) * fracX + topLeft;
                        color |= RangesKt.coerceIn(MathKt.roundToInt(((((bottomRight >> shift) & 255) - bottomLeft) * fracX + bottomLeft - topValue) * fracY + topValue), 0, 255) << shift;
                    }
                    pixels[(y * scaledWidth) + x] = color;
                }
            }
            intGrid = new IntGrid(scaledWidth, scaledHeight, pixels);
        } else {
            intGrid = block;
        }
        int baseHeight = intGrid.height;
        int baseWidth = intGrid.width;
        int padding;
        // Very low or very flat images get vertical padding
        if (baseHeight > 30 && !((float) baseWidth / baseHeight > 8.0f)) {
            padding = 0;
        } else {
            // The target height is twice the larger of width/8 and 30, and the padding on each
            // side is half the shortfall. 800x40 gives max(100, 30) * 2 = 200 and padding (200 -
            // 40) / 2 = 80, while 100x20 gives 30 * 2 = 60 and padding 20.
            padding = Math.abs(Math.max((int) (baseWidth / 8.0f), 30) * 2 - baseHeight) / 2;
        }
        if (padding > 0) {
            int paddedHeight = padding * 2 + baseHeight;
            int[] padded = new int[paddedHeight * baseWidth];
            int[] data = intGrid.data;
            // The image is copied whole, starting padding rows down, which leaves zeroed rows
            // above and below it.
            System.arraycopy(data, 0, padded, padding * baseWidth, data.length);
            intGrid = new IntGrid(baseWidth, paddedHeight, padded);
        }
        Iterable entries = this.candidates;
        for (LoaderEntry entry : (Iterable<LoaderEntry>) entries) {
            int entryWidth = entry.width;
        }
        // Pick the candidate with the largest scale factor, preferring the smaller input on ties
        Iterator iterator = entries.iterator();
        // An empty candidates list throws here.
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        Object best = iterator.next();
        int gridWidth;
        int gridHeight;
        while (true) {
            boolean hasNext = iterator.hasNext();
            // These are read on every pass, so after the loop they hold the padded grid size.
            gridHeight = intGrid.height;
            gridWidth = intGrid.width;
            if (!hasNext) {
                break;
            }
            Object next = iterator.next();
            LoaderEntry bestEntry = (LoaderEntry) best;
            Float bestScale = scaleFactor(gridWidth, gridHeight, bestEntry);
            LoaderEntry nextEntry = (LoaderEntry) next;
            int comparison = ComparisonsKt.compareValues(bestScale, scaleFactor(gridWidth, gridHeight, nextEntry));
            if (comparison == 0) {
                int nextHeight = nextEntry.height;
                Integer nextArea = nextEntry.width * nextHeight;
                int bestHeight = bestEntry.height;
                comparison = ComparisonsKt.compareValues(nextArea, bestEntry.width * bestHeight);
            }
            // best changes only on a negative comparison, so of entries that compare equal on both
            // keys the earlier one stays.
            if (comparison < 0) {
                best = next;
            }
        }
        LoaderEntry detector = (LoaderEntry) best;
        float inputScale = scaleFactor(gridWidth, gridHeight, detector);
        // The input size is the grid size times the factor, kept at least 1 and no larger than the
        // entry's width and height.
        int inputWidth = Math.max(1, MathKt.roundToInt(gridWidth * inputScale));
        int modelWidth = detector.width;
        if (inputWidth > modelWidth) {
            inputWidth = modelWidth;
        }
        int inputHeight = Math.max(1, MathKt.roundToInt(gridHeight * inputScale));
        int modelHeight = detector.height;
        if (inputHeight > modelHeight) {
            inputHeight = modelHeight;
        }
        // The tensor is laid out at the entry's full width and height, with the scaled image in
        // its top-left corner. The remaining cells stay 0, which equals a mid-gray value of 127.5
        // after normalization.
        float[] floatArray = toFloatArray(intGrid, 0, 0, gridWidth, gridHeight, inputWidth, inputHeight, detector.width, modelHeight);
        // The shape is batch 1, three channels, entry height, entry width.
        int[] shape = new int[]{1, 3, detector.height, modelWidth};
        Pair<float[], int[]> output = detector.model.infer(floatArray, shape);
        float[] scores = output.getFirst();
        // Score rows are read with the fourth value of the output shape as the stride, because the score
        // map rows are that wide while the mask is only inputWidth wide.
        int rowStride = output.getSecond()[3];
        int pixelCount = inputWidth * inputHeight;
        boolean[] mask = new boolean[pixelCount];
        for (int p = 0; p < pixelCount; p++) {
            int rowStart = (p / inputWidth) * rowStride;
            // A pixel counts as text when its score exceeds 0.3.
            mask[p] = scores[(p % inputWidth) + rowStart] > 0.3f;
        }
        boolean[] dilated = new boolean[pixelCount];
        for (int y = 0; y < inputHeight; y++) {
            for (int x = 0; x < inputWidth; x++) {
                int index = (y * inputWidth) + x;
                // Each pixel is ORed with its left, upper and upper-left neighbors in the
                // undilated mask, growing regions by one pixel to the right and downward only.
                dilated[index] = mask[index];
                if (x > 0) {
                    dilated[index] = mask[index - 1] | dilated[index];
                }
                if (y > 0) {
                    dilated[index] = mask[index - inputWidth] | dilated[index];
                }
                if (x > 0 && y > 0) {
                    dilated[index] = mask[(index - inputWidth) - 1] | dilated[index];
                }
            }
        }
        boolean[] visited = new boolean[pixelCount];
        // Each pixel is marked visited when it is pushed, so it is pushed at most once and a stack
        // of pixelCount entries cannot overflow.
        int[] stack = new int[pixelCount];
        List<float[]> boxes = new ArrayList<>();
        // Flood-fill connected regions and keep their bounding boxes
        for (int start = 0; start < pixelCount; start++) {
            if (dilated[start] && !visited[start]) {
                // Scanning stops once 1000 boxes have been kept, so any later regions are ignored.
                if (boxes.size() >= 1000) {
                    break;
                }
                stack[0] = start;
                visited[start] = true;
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = -1;
                int maxY = -1;
                int stackSize = 1;
                while (stackSize > 0) {
                    stackSize--;
                    int current = stack[stackSize];
                    int cx = current % inputWidth;
                    int cy = current / inputWidth;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                    minY = Math.min(minY, cy);
                    maxY = Math.max(maxY, cy);
                    // All eight neighbors are checked, so diagonally touching pixels join the same
                    // region.
                    for (int dy = -1; dy < 2; dy++) {
                        for (int dx = -1; dx < 2; dx++) {
                            int nx = cx + dx;
                            int ny = cy + dy;
                            if (nx >= 0 && ny >= 0 && nx < inputWidth && ny < inputHeight) {
                                int neighbor = (ny * inputWidth) + nx;
                                if (dilated[neighbor] && !visited[neighbor]) {
                                    visited[neighbor] = true;
                                    stack[stackSize] = neighbor;
                                    stackSize++;
                                }
                            }
                        }
                    }
                }
                int boxWidth = maxX - minX;
                float boxWidthF = boxWidth;
                int boxHeight = maxY - minY;
                float boxHeightF = boxHeight;
                // A region is dropped if its box spans fewer than 3 in either direction; the span
                // is max - min, so a region 3 pixels wide measures 2.
                if (!(Math.min(boxWidthF, boxHeightF) < 3.0f)) {
                    double scoreSum = 0.0d;
                    for (int y = minY; y <= maxY; y++) {
                        for (int x = minX; x <= maxX; x++) {
                            scoreSum += (double) scores[(y * rowStride) + x];
                        }
                    }
                    // The mean score over the whole bounding box, including pixels outside the
                    // region, must be at least 0.5.
                    if (!(scoreSum / ((boxHeight + 1) * (boxWidth + 1)) < 0.5d)) {
                        float factor = 2;
                        // The margin is area * 1.6 / perimeter. A 100 x 20 box gets 2000 * 1.6 /
                        // 240 ≈ 13.3 and grows to about 126.7 x 46.7 around the same center.
                        float margin = boxWidthF * boxHeightF * 1.6f / ((boxWidthF + boxHeightF) * factor);
                        float left = minX - margin;
                        float top = minY - margin;
                        float grow = factor * margin;
                        float expandedWidth = boxWidthF + grow;
                        float expandedHeight = boxHeightF + grow;
                        if (!(Math.min(expandedWidth, expandedHeight) < 5.0f)) {
                            float maskWidth = inputWidth;
                            float imageWidth = gridWidth;
                            // Corners are scaled from mask size back to grid size and passed
                            // through coerceIn with bounds 0 and the grid side; boxes 3 or less
                            // across after this are dropped.
                            float x0 = RangesKt.coerceIn(MathKt.roundToInt(left / maskWidth * imageWidth), 0, gridWidth);
                            float x1 = RangesKt.coerceIn(MathKt.roundToInt((left + expandedWidth) / maskWidth * imageWidth), 0, gridWidth);
                            float maskHeight = inputHeight;
                            float imageHeight = gridHeight;
                            float y0 = RangesKt.coerceIn(MathKt.roundToInt(top / maskHeight * imageHeight), 0, gridHeight);
                            float y1 = RangesKt.coerceIn(MathKt.roundToInt((top + expandedHeight) / maskHeight * imageHeight), 0, gridHeight);
                            if (!(x1 - x0 <= 3.0f) && !(y1 - y0 <= 3.0f)) {
                                boxes.add(new float[]{x0, y0, x1, y1});
                            }
                        }
                    }
                }
            }
        }
        List list = CollectionsKt.sortedWith(boxes, new ItemComparator(4));
        int[] lineIndex = new int[list.size()];
        int size = list.size();
        for (int k = 1; k < size; k++) {
            int previous = k - 1;
            // A box starts a new line number when its top edge is at least 10 greater than the
            // previous box's top in list; tops 12, 15, 40 give 0, 0, 1.
            lineIndex[k] = lineIndex[previous] + (((float[]) list.get(k))[1] - ((float[]) list.get(previous))[1] >= 10.0f ? 1 : 0);
        }
        Iterable order = CollectionsKt.sortedWith(CollectionsKt.getIndices(list), ComparisonsKt.compareBy(new Function1[]{new SwitchFunction(3, lineIndex), new SwitchFunction(4, list)}));
        int count = CollectionsKt.count(order);
        ArrayList sortedBoxes = new ArrayList<>(count);
        // order yields indices into list, and sortedBoxes takes the boxes in that sequence.
        for (Number number : (Iterable<Number>) order) {
            sortedBoxes.add((float[]) list.get(number.intValue()));
        }
        // The scale factors relate the block given to this call to the downscaled, unpadded size;
        // for example, a 3000-wide block reduced to 2000 gives scaleX 1.5. The padded grid, the
        // padding and the offsets are stored with the boxes.
        return new LineGroup(intGrid, sortedBoxes, (float) width / baseWidth, (float) height / baseHeight, padding, offsetX, offsetY);
    }
}
