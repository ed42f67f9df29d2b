/*
 * Walks a stepped index range beginning at start over the item list and passes each item's int
 * value, with the map owner.modelsForWorker holds for start, to recognizer.decodeLine.
 */
package app.ocr;

import java.util.ArrayList;
import java.util.Map;

import ranges.IntRange;
import util.ArrayUtils;

public final class BatchUpdateTask implements Runnable {
    public final int start;
    public final ArrayList items;
    public final int step;
    public final LineRecognizer recognizer;
    public final ImageAnalyzer owner;

    public BatchUpdateTask(int start, ArrayList items, int step,
            LineRecognizer recognizer, ImageAnalyzer owner) {
        this.start = start;
        this.items = items;
        this.step = step;
        this.recognizer = recognizer;
        this.owner = owner;
    }

    @Override
    public final void run() {
        ArrayList items = this.items;
        int size = items.size();
        int start = this.start;
        IntRange range = ArrayUtils.withStep(ArrayUtils.range(start, size), this.step);
        int cur = range.start;
        int last = range.end;
        int step = range.step;

        // A zero step, or one pointing away from last, runs nothing.
        boolean continueLoop = (step > 0 && cur <= last) || (step < 0 && last <= cur);
        if (!continueLoop) return;

        while (true) {
            int k = ((Number) items.get(cur)).intValue();
            // Keyed by the fixed start, not cur, so every decoded item receives the same map.
            Map map = (Map) owner.modelsForWorker.get(start);
            recognizer.decodeLine(k, map);
            // Stopping only on equality means last must be reachable from cur in whole steps.
            if (cur == last) return;
            cur += step;
        }
    }
}
