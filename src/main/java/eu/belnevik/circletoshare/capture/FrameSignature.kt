/*
 * Holds one frame reduced to a grid of cell values and answers per-row questions: is a row flat,
 * and does it match a row of another signature by cells or by extremes. All per-row data is built
 * once in init, so later comparisons only read arrays.
 */
package eu.belnevik.circletoshare.capture

import kotlin.math.abs

/**
 * A precomputed signature for fast row comparison. For a fixed working width [cols], the rows of a
 * [height]-row frame are flattened row-major into [cells]; [rowMatches] rejects on the row sums
 * before falling back to a full per-cell scan.
 *
 * [darkest]/[brightest] are each row's extremes, derived from [cells] when not given.
 */
class FrameSignature(
    val height: Int,
    val cols: Int,
    val cells: IntArray,
    darkest: IntArray? = null,
    brightest: IntArray? = null,
) {
    private val darkest: IntArray
    private val brightest: IntArray
    // Per-row sums and an "is informative" flag, computed once per frame.
    private val sums: IntArray
    private val informative: BooleanArray

    init {
        // A size mismatch or a non-positive dimension throws IllegalArgumentException here, before
        // any array is indexed.
        require(height > 0 && cols > 0 && cells.size == cols * height)
        darkest?.let { require(it.size == height) }
        brightest?.let { require(it.size == height) }
        // Supplied extremes are used as given; only missing ones are scanned from cells.
        this.darkest = darkest ?: IntArray(height) { y ->
            var min = 255
            for (x in 0 until cols) min = minOf(min, cells[y * cols + x])
            min
        }
        this.brightest = brightest ?: IntArray(height) { y ->
            var max = 0
            for (x in 0 until cols) max = maxOf(max, cells[y * cols + x])
            max
        }
        // informative is always derived from cells, while isBlank reads darkest/brightest, so the
        // two can disagree when extremes were passed in.
        informative = BooleanArray(height)
        sums = IntArray(height) { y ->
            var s = 0
            var min = 255
            var max = 0
            for (x in 0 until cols) {
                val v = cells[y * cols + x]
                s += v
                if (v < min) min = v
                if (v > max) max = v
            }
            // Example: a row whose cells run from 100 to 111 spreads 11, which is below
            // FLAT_SPREAD 12, so the row is not informative.
            informative[y] = (max - min) >= FLAT_SPREAD
            s
        }
    }

    /** A flat row: the spread between its darkest and brightest cell is below [FLAT_SPREAD]. */
    fun isBlank(y: Int): Boolean = brightest[y] - darkest[y] < FLAT_SPREAD

    /** Whether row [y] spans at least [FLAT_SPREAD] between its extremes. */
    fun isInformative(y: Int): Boolean = informative[y]

    /** True iff row [y] of this frame matches row [oy] of [other]: the summed absolute cell
     * difference stays within [tol] per column. */
    fun rowMatches(y: Int, other: FrameSignature, oy: Int, tol: Int): Boolean {
        // The tolerance is per column, so with tol 3 and cols 4 the whole row may differ by 12 in
        // total.
        val maxDiff = tol * cols
        val sa = sums[y]; val sb = other.sums[oy]
        // The gap between two row sums never exceeds their summed cell differences, so this test
        // only rejects rows the full scan would also reject; sums of 400 and 420 fail against a
        // budget of 12.
        if (kotlin.math.abs(sa - sb) > maxDiff) return false
        var total = 0
        val a = y * cols
        val b = oy * cols
        var x = 0
        while (x < cols) {
            total += kotlin.math.abs(cells[a + x] - other.cells[b + x])
            // Returns as soon as the running total passes the budget rather than scanning the rest
            // of the row.
            if (total > maxDiff) return false
            x++
        }
        return true
    }

    /** True iff the two rows have the same extremes within [EXTREME_TOLERANCE]. */
    fun sameExtremes(y: Int, other: FrameSignature, oy: Int): Boolean =
        abs(darkest[y] - other.darkest[oy]) <= EXTREME_TOLERANCE &&
            abs(brightest[y] - other.brightest[oy]) <= EXTREME_TOLERANCE

    private companion object {
        /** Largest difference in row extremes still counted as the same. */
        const val EXTREME_TOLERANCE = 16
        /** Smallest spread between a row's extremes that counts as informative; below it the row is blank. */
        const val FLAT_SPREAD = 12
    }
}
