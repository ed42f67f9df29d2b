/*
 * Converts the selected part of a captured frame into document blocks, blocking the calling
 * thread. recognizeText crops the pixels into a grayscale and an RGB image, runs the OCR engine on
 * the RGB one, and then waits for the optional screen tree. Without a tree, the OCR lines alone
 * become blocks. With a tree, it measures how much of the detected line width falls on the tree's
 * text. It then either lets the tree's blocks lead, anchored and ordered by OCR lines, or falls
 * back to OCR blocks. Detection boxes are in crop pixels and are scaled and offset into tree
 * coordinates before any matching.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.ui.NamedThreadFactory
import app.ocr.TextUtils2.concatLines
import app.util.collectBounds
import app.util.collectTextBounds
import app.util.normalizeForMatch
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Recognises the text inside a selection of a captured frame and turns it into blocks. When a view tree of the
 * screen is available, its blocks are placed by the OCR lines they cover, and confident lines the tree doesn't
 * cover are added as blocks of their own.
 */
internal object TextRecognizer {
    const val TAG = "CircleToShare"

    /** How long the tree may still be pending before the deferred action is posted. */
    private const val WORKING_TOAST_DELAY_MS = 1000L

    /**
     * Main-thread handler: the deferred action is posted to it and removed from it here, and
     * CopyTextTask posts its results through it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** A single background thread. */
    @JvmField
    val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(5))

    val idleRelease = CacheCleanupTask(0)

    /**
     * Blocks while detecting and while awaiting the tree latch, which is where
     * InterruptedException can come from; isCancelled is passed straight to the engine's detect.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun recognizeText(
        context: Context,
        bitmap: Bitmap,
        selection: Rect,
        treeRequest: ResultHolder?,
        showWorking: Runnable,
        isCancelled: () -> Boolean,
    ): List<Block> {
        val start = SystemClock.uptimeMillis()
        // Copies the selection so the caller's Rect stays unchanged, then clips the copy to the
        // bitmap; an empty crop returns no blocks before any pixels are read.
        val crop = Rect(selection)
        // intersect leaves the copy unchanged when the selection lies wholly outside the bitmap.
        if (!crop.intersect(0, 0, bitmap.width, bitmap.height) || crop.isEmpty) {
            return emptyList()
        }
        // Hardware bitmaps can't be read with getPixels, so such a frame is first copied to a
        // software ARGB_8888 bitmap.
        val readable =
            if (bitmap.config == Bitmap.Config.HARDWARE) bitmap.copy(Bitmap.Config.ARGB_8888, false) else bitmap
        val count = crop.width() * crop.height()
        val pixels = IntArray(count)
        readable.getPixels(pixels, 0, crop.width(), crop.left, crop.top, crop.width(), crop.height())
        val width = crop.width()
        val height = crop.height()
        // Luma with the BT.601 weights.
        val luma = IntArray(count)
        for (i in 0 until count) {
            val pixel = pixels[i]
            // The weights are scaled by 1000 and the sum is divided with integer truncation; e.g.
            // red 200, green 100 and blue 50 give (50*114 + 100*587 + 200*299) / 1000 = 124200 /
            // 1000 = 124.
            luma[i] = ((pixel and 0xff) * 114 + ((pixel shr 8 and 0xff) * 587 + (pixel shr 16 and 0xff) * 299)) / 1000
        }
        val gray = IntGrid(width, height, luma)
        // Clears the alpha byte in place, only after luma is computed, so the RGB image gets plain
        // 0xRRGGBB values.
        for (i in 0 until count) {
            pixels[i] = pixels[i] and 0xffffff
        }
        val rgb = IntGrid(crop.width(), crop.height(), pixels)
        val pixelsDone = SystemClock.uptimeMillis()
        val engine: ImageAnalyzer
        val result: LineRecognizer
        // Any failure while loading the engine or detecting falls back to the tree layout alone,
        // after waiting for the tree; with no tree request or no tree, nothing is returned. An
        // interrupt is passed on to the caller.
        try {
            engine = OcrEngineLoader.getEngine(context)
            result = engine.process(rgb, isCancelled)
        } catch (e: Throwable) {
            if (e is InterruptedException) throw e
            Log.w(TAG, "OCR unavailable", e)
            if (treeRequest != null) {
                treeRequest.latch.await()
                val tree = treeRequest.result ?: return emptyList()
                return BlockConverter.buildBlocks(BlockConverter(toTreeBounds(crop, bitmap, tree)).convert(tree).toMutableList())
            }
            return emptyList()
        }
        val detected = SystemClock.uptimeMillis()
        // A nonzero latch count means the tree is still pending, so the deferred action is
        // scheduled one second out; removeCallbacks below drops it once the wait ends, even by an
        // interrupt, so it only runs when the wait outlasts that delay.
        if (treeRequest != null && treeRequest.latch.count != 0L) {
            mainHandler.postDelayed(showWorking, WORKING_TOAST_DELAY_MS)
        }
        val tree: SpanList?
        try {
            if (treeRequest != null) {
                treeRequest.latch.await()
                tree = treeRequest.result
            } else {
                tree = null
            }
        } finally {
            mainHandler.removeCallbacks(showWorking)
        }
        val treeReady = SystemClock.uptimeMillis()
        val blocks: List<Block>
        if (tree == null) {
            // No tree: blocks come from all OCR lines and the grayscale image only.
            blocks = LineLayout.detectBlocks(result.nonEmptyLines(), gray)
        } else {
            val bounds = toTreeBounds(crop, bitmap, tree)
            val offsetX = bounds.left
            val offsetY = bounds.top
            // Detection boxes are relative to the crop, so they are scaled by tree size over
            // bitmap size and shifted by the crop's origin in tree coordinates; e.g. bitmap width
            // 1080, tree width 360 and crop left 300 give scaleX 1/3 and offsetX 100, so a box at
            // x 60 lands at 120.
            val scaleX = tree.width.toFloat() / bitmap.width
            val scaleY = tree.height.toFloat() / bitmap.height
            val detections = result.boxes
            if (detections.isEmpty()) {
                // Nothing was detected, so the tree layout is used as is.
                blocks = BlockConverter.buildBlocks(BlockConverter(bounds).convert(tree).toMutableList())
            } else {
                // The detected lines in tree coordinates.
                val lineBoxes =
                    detections.map { box ->
                        BoundingBox(
                            (box[0] * scaleX + offsetX).toInt(),
                            (box[1] * scaleY + offsetY).toInt(),
                            (box[2] * scaleX + offsetX).toInt(),
                            (box[3] * scaleY + offsetY).toInt(),
                        )
                    }
                val textBounds = ArrayList<BoundingBox>()
                for (node in tree.roots as List<LayoutNode>) {
                    collectTextBounds(node, textBounds)
                }
                // Share of the line width that lies mostly on text the tree knows.
                var totalWidth = 0L
                var coveredWidth = 0L
                for (line in lineBoxes) {
                    totalWidth += (line.right - line.left).toLong()
                    var overlap = 0L
                    for (textBox in textBounds) {
                        overlap += textBox.intersectionArea(line)
                    }
                    // A line counts as covered when its summed overlap with the tree's text bounds
                    // exceeds half its area; e.g. line widths 100, 60 and 40 with the first two
                    // covered give 160 / 200 = 0.8, so the tree leads.
                    if (overlap > line.area() * 0.5) {
                        coveredWidth += (line.right - line.left).toLong()
                    }
                }
                // maxOf keeps the ratio defined when all lines have zero width; the tree leads
                // only when at least half the width is covered.
                if (coveredWidth.toDouble() / maxOf(1L, totalWidth) >= 0.5) {
                    // The highlighter lays out the tree against the line boxes and records in
                    // matched which lines its blocks took, which the leftover pass below depends
                    // on.
                    val highlighter = TextHighlighter(bounds, ArrayList(lineBoxes), result)
                    val treeBlocks = highlighter.convert(tree)
                    val placed = ArrayList<Pair<Float, LoadResult>>()
                    // lastTop becomes each placed block's sort key: it moves to the anchoring
                    // line's top, and a block without a line reuses the previous key so it stays
                    // behind its predecessor in the final sort.
                    var lastTop = bounds.top.toFloat()
                    for (treeBlock in treeBlocks) {
                        var block = treeBlock
                        val node = block.layoutNode
                        // The top-left OCR line of the block's visible part, preferring lines below the last one.
                        val lineIndex: Int? =
                            run {
                                if (node == null) return@run null
                                val nodeBounds = node.bounds
                                if (nodeBounds.isEmpty) return@run null
                                val visible = nodeBounds.intersect(bounds)
                                if (visible.isEmpty) return@run null
                                // A line is a candidate when it overlaps the visible part by more
                                // than half of the smaller of the two areas.
                                var candidates: List<Int> =
                                    lineBoxes.indices.filter {
                                        lineBoxes[it].intersectionArea(visible) >
                                            minOf(lineBoxes[it].area(), visible.area()) * 0.5
                                    }
                                // Lines starting no more than 10 tree units above the last anchor
                                // are preferred, which keeps anchors in reading order; if there
                                // are none, any candidate is used.
                                val below = candidates.filter { lineBoxes[it].top >= lastTop - 10 }
                                if (below.isNotEmpty()) {
                                    candidates = below
                                }
                                val first = candidates.minByOrNull { lineBoxes[it].top } ?: return@run null
                                // Among candidates whose top lies above the middle of the topmost
                                // one, the leftmost wins; e.g. a first line from 100 to 120 puts
                                // the cut at 110.
                                val firstRowEnd =
                                    (lineBoxes[first].bottom - lineBoxes[first].top) / 2 + lineBoxes[first].top
                                candidates.filter { lineBoxes[it].top < firstRowEnd }.minBy { lineBoxes[it].left }
                            }
                        val text =
                            when (block) {
                                is CellBlock -> block.items.concatLines()
                                is ParagraphCandidate -> block.runs.concatLines()
                                is MarkedList -> block.items.concatLines()
                                is SuccessResult -> block.items.concatLines()
                                is TextLeaf -> block.text
                                is FallbackResult -> block.items.first().joinToString(" ")
                                else -> ""
                            }
                        val isParagraph = block is ParagraphCandidate
                        if (isParagraph || block is MarkedList || block is SuccessResult || block is CellBlock) {
                            // Short texts must be confirmed by the OCR line they were matched with.
                            if (text.trim().split(Regex("\\s+")).size <= 3) {
                                if (lineIndex == null) {
                                    continue
                                }
                                val blockNode = block.layoutNode
                                if (blockNode != null && blockNode.hasText) {
                                    val lineText = result.recognizeLines(listOf(lineIndex))[0].text
                                    val expected = normalizeForMatch(text).take(16)
                                    val read = normalizeForMatch(lineText).take(expected.length)
                                    if (!(similarity(expected, read) >= 0.75)) {
                                        continue
                                    }
                                }
                            }
                        }
                        if (lineIndex != null) {
                            lastTop = lineBoxes[lineIndex].top.toFloat()
                            val paragraph = block
                            if (paragraph is ParagraphCandidate) {
                                // Uses the raw detection box, which is in crop pixels like the
                                // grayscale image, and turns a plain paragraph
                                // into a "-" list item when hasBulletMark finds a mark before its line.
                                val box = detections[lineIndex]
                                val left = box[0]
                                val top = box[1]
                                val bottom = box[3]
                                if (LineLayout.hasBulletMark(gray, left, top, bottom, bottom - top)) {
                                    block = MarkedList("-", paragraph.runs, false, paragraph.node)
                                }
                            }
                        }
                        placed.add(Pair(lastTop, block))
                    }
                    val allBounds = ArrayList<BoundingBox>()
                    for (node in tree.roots as List<LayoutNode>) {
                        collectBounds(node, allBounds)
                    }
                    // Lines no tree block used and whose centre lies outside every node.
                    val leftover =
                        lineBoxes.indices.filter { index ->
                            val box = lineBoxes[index]
                            val centerX = (box.left + box.right) / 2
                            val centerY = (box.top + box.bottom) / 2
                            // The node test is inclusive on every edge, so a centre exactly on a
                            // border counts as inside.
                            !highlighter.matched.contains(index) &&
                                allBounds.none { centerX in it.left..it.right && centerY in it.top..it.bottom }
                        }
                    // Only the leftover lines are read, and only those with confidence 0.9 or more
                    // and non-blank text are kept.
                    val confident =
                        result.recognizeLines(leftover).filter { it.score >= 0.9f && !it.text.isBlank() }
                    // Lines close enough below each other form one group.
                    val groups = ArrayList<ArrayList<OcrLine>>()
                    for (line in confident.sortedWith(compareBy { it.top })) {
                        val previous = groups.lastOrNull()?.last()
                        if (previous != null) {
                            val top = line.top
                            // A line joins the current group when the gap from the previous line's
                            // bottom to its top is less than 1.5 times its own height; e.g.
                            // previous bottom 200 and a line from 215 to 235 give 15 < 30.
                            if (top - previous.bottom < (line.bottom - top) * 1.5f) {
                                groups.last().add(line)
                                continue
                            }
                        }
                        groups.add(arrayListOf(line))
                    }
                    for (group in groups) {
                        val groupBlocks = LineLayout.detectBlocks(group, gray)
                        if (groupBlocks.isNotEmpty()) {
                            // Group tops are in crop pixels, so they are converted like the boxes;
                            // subtracting 0.5 sorts a group ahead of a tree block with the same
                            // top.
                            placed.add(Pair(group.first().top * scaleY + offsetY - 0.5f, EmptyResult(groupBlocks)))
                        }
                    }
                    // sortedWith is stable, so blocks sharing a key keep their insertion order.
                    blocks = BlockConverter.buildBlocks(placed.sortedWith(compareBy { it.first }).map { it.second }.toMutableList())
                } else {
                    // The tree covers too little, so OCR blocks are used, and the tree layout only
                    // when OCR yields none.
                    val ocrBlocks = LineLayout.detectBlocks(result.nonEmptyLines(), gray)
                    blocks = if (ocrBlocks.isEmpty()) BlockConverter.buildBlocks(BlockConverter(bounds).convert(tree).toMutableList()) else ocrBlocks
                }
            }
        }
        // Logs the time spent in each phase, the device detect ran on, and how many of the
        // detected lines were read.
        Log.d(
            TAG,
            "copy text: " + crop.width() + "x" + crop.height() + ", tree " + (if (tree != null) "yes" else "no") +
                ": pixels " + (pixelsDone - start) + " ms, load+detect " + (detected - pixelsDone) +
                " ms (detect " + engine.elapsedMillis + " ms), waited for the tree " + (treeReady - detected) +
                " ms, then reading " + engine.linesRead.get() + " of " + result.boxes.size + " lines " +
                engine.recognitionNanos.get() / 1000000 + " ms, all " + (SystemClock.uptimeMillis() - start) + " ms",
        )
        return blocks
    }

    /**
     * Scales [rect] from `bitmap` coordinates to the coordinates of [tree].
     */
    fun toTreeBounds(rect: Rect, bitmap: Bitmap, tree: SpanList): BoundingBox {
        val scaleX = tree.width.toDouble() / bitmap.width
        val scaleY = tree.height.toDouble() / bitmap.height
        return BoundingBox(
            (rect.left * scaleX).toInt(),
            (rect.top * scaleY).toInt(),
            (rect.right * scaleX).toInt(),
            (rect.bottom * scaleY).toInt(),
        )
    }

    /** Similarity of two strings from their longest common subsequence, from 0 to 1. */
    private fun similarity(first: String, second: String): Double {
        if (first.isEmpty() || second.isEmpty()) {
            return 0.0
        }
        // table[i][j] holds the longest common subsequence length of the first i and j characters;
        // the result is twice the full length over the combined length, so identical strings give
        // 1.
        val table = Array(first.length + 1) { IntArray(second.length + 1) }
        for (i in 1..first.length) {
            for (j in 1..second.length) {
                table[i][j] =
                    if (first[i - 1] == second[j - 1]) table[i - 1][j - 1] + 1
                    else maxOf(table[i - 1][j], table[i][j - 1])
            }
        }
        return table[first.length][second.length] * 2.0 / (second.length + first.length)
    }
}
