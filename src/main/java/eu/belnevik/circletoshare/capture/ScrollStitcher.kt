package eu.belnevik.circletoshare.capture

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Decides how two consecutive, row-fingerprinted frames relate: untouched, one
 * scroll-step apart (and by how much), or unsure.
 */
@Suppress("MagicNumber")
object ScrollStitcher {

    /** An at-rest score at or above this means the frames are unchanged. */
    private const val STILL_SCORE = 0.97f

    /** An at-rest score at or above this, and no worse than the wide search, also means unchanged. */
    private const val MOSTLY_STILL_SCORE = 0.80f

    /** A candidate scoring this much is convincing on its own. */
    private const val ACCEPT_SCORE = 0.70f

    /** The lowest score a candidate may have and still be accepted by margin or by position. */
    private const val ACCEPT_SCORE_LONE = 0.45f

    /** How far a candidate must beat its runner-up to be accepted at [ACCEPT_SCORE_LONE]. */
    private const val LONE_MARGIN = 0.25f

    /** Score the wide search needs for its candidate to be accepted. */
    private const val ACCEPT_SCORE_FAR = 0.85f

    /** Score the upper-half comparison needs to accept an otherwise unconvincing near candidate. */
    private const val ACCEPT_SCORE_UPPER = 0.9f

    private const val BLANK_SEARCH = 20

    /** Rows of agreement (as a fraction 1/n of the height) that end the seam search. */
    private const val CLEAN_RUN = 20

    /** Fraction of the height below the static top within which the seam is looked for. */
    private const val HEADER_ZONE = 0.3f

    /** Fraction of the height kept clear above the end of the overlap. */
    private const val SEAM_GUARD = 0.1f

    /** Seam fallback, as a fraction of the height below the static top, when no clean run is found. */
    private const val NOISY_HEADER = 0.12f

    /** Minimum number of informative rows a score needs. */
    private const val MIN_ROWS = 24

    /** Wider minimum row count (height / n) used by the wide search. */
    private const val FAR_ROWS = 16

    /**
     * The near search spans expected * 0.75 to expected * 1.05 + NEAR_SLACK, e.g. 300..428 for
     * 400; the wide search reaches expected * 1.8 + NEAR_SLACK.
     */
    private const val NEAR_FROM = 0.75f
    private const val NEAR_TO = 1.05f
    private const val FAR_TO = 1.8f

    /** Half-width of the search window around a known offset. */
    private const val REPORTED_SLACK = 12

    /** A known offset above expected * this is not trusted as a hint. */
    private const val REPORTED_MAX = 1.2f
    /**
     * Rows a winner may sit from the hint and still pass at ACCEPT_SCORE_LONE.
     */
    private const val REPORTED_EXACT = 3
    private const val NEAR_SLACK = 8

    /** A moving region shorter than height / this is treated as unchanged. */
    private const val SMALL_BAND = 4

    /** Row tolerance for finding the static top and bottom. */
    private const val EQUAL_TOLERANCE = 2

    /** Row tolerance for comparing shifted rows. */
    private const val MATCH_TOLERANCE = 10

    /** Offsets further than this from the best one count towards the runner-up. */
    private const val PEAK_WIDTH = 6

    /** Score difference treated as a tie. */
    private const val TIE = 0.005f

    enum class Verdict { MOVED, UNCHANGED, UNSURE }

    data class Match(
        val verdict: Verdict,
        /** Content offset of [cur] measured against [prev]; 0 when UNCHANGED. */
        val offset: Int,
        /** Number of rows at the top that stayed static. */
        val staticTop: Int,
        /** Number of rows at the bottom that stayed static. */
        val staticBottom: Int,
        /** How well the chosen offset matched. */
        val score: Float,
        /** Absolute row in [cur] at which to seam the newly revealed piece. */
        val seam: Int = staticTop,
    )

    /**
     * Example: 0.5 against a runner-up of 0.2 is convincing, since the margin of 0.3 is at least
     * LONE_MARGIN.
     */
    class Candidate(val offset: Int, val score: Float, val runnerUp: Float) {
        fun convincing(): Boolean =
            score >= ACCEPT_SCORE ||
                (score >= ACCEPT_SCORE_LONE && score - runnerUp >= LONE_MARGIN)
    }

    /**
     * Finds where [cur] stands relative to [prev].
     *
     * [expected] is the scroll distance the gesture was expected to cause. [minTop] and
     * [minBottom] are the row counts at the top and bottom from which the scans for static
     * rows start, and [knownOffset], when in range, is a reported offset that is tried first.
     */
    fun match(
        prev: FrameSignature,
        cur: FrameSignature,
        expected: Int,
        minTop: Int = 0,
        minBottom: Int = 0,
        knownOffset: Int = 0,
    ): Match {
        val height = cur.height
        // Frames of different sizes cannot be compared.
        if (prev.height != height || prev.cols != cur.cols) {
            // Returns the expected distance, clamped to the frame, so the caller still has an
            // offset to work with.
            return Match(Verdict.UNSURE, expected.coerceIn(0, height), 0, 0, 0f)
        }

        // Static rows at the top, compared with the same rows of the previous frame.
        var top = minTop.coerceIn(0, height)
        // top may reach height on identical frames; bottom is then capped by rest, so top + bottom
        // never exceeds height.
        while (top < height && prev.rowMatches(top, cur, top, EQUAL_TOLERANCE)) top++
        // Static rows at the bottom, counted upwards.
        val rest = height - top
        var bottom = minBottom.coerceIn(0, rest)
        while (bottom < rest) {
            val y = height - 1 - bottom
            if (!prev.rowMatches(y, cur, y, EQUAL_TOLERANCE)) break
            bottom++
        }
        val moving = rest - bottom

        // Example: a height of 2400 gives a band of 48, so fewer than 96 moving rows count as
        // unchanged.
        val band = max(MIN_ROWS, height / 50)
        if (moving < band * 2) {
            return Match(Verdict.UNCHANGED, 0, top, bottom, 1f)
        }

        // A page that has not moved compares almost exactly with itself at zero offset.
        val atRest = score(prev, cur, 0, top, bottom, band)
        if (atRest >= STILL_SCORE) {
            return Match(Verdict.UNCHANGED, 0, top, bottom, atRest)
        }

        // Keeps at least band overlapping rows at any offset tried. Since moving >= 2 * band here,
        // maxOffset >= band and the clamp below has a non-empty range.
        val maxOffset = moving - band
        val delta = expected.coerceIn(1, maxOffset)
        // Example: expected 500 trusts hints in 1..600.
        val nearHint = knownOffset in 1..(expected * REPORTED_MAX).toInt()
        // The anchor for the wide search.
        val seed = if (nearHint) knownOffset.coerceIn(1, maxOffset) else delta

        // Try a narrow window around the known offset first.
        if (knownOffset in 1..maxOffset) {
            // Window of plus or minus REPORTED_SLACK rows around the hint, clamped to
            // 1..maxOffset.
            val narrow = best(prev, cur, top, bottom, band, knownOffset,
                lo = max(1, knownOffset - REPORTED_SLACK),
                hi = min(maxOffset, knownOffset + REPORTED_SLACK))
            // A trusted hint relaxes acceptance to ACCEPT_SCORE_LONE when the winner lands within
            // REPORTED_EXACT rows of it.
            if (narrow.convincing() || (nearHint && narrow.score >= ACCEPT_SCORE_LONE &&
                    abs(narrow.offset - knownOffset) <= REPORTED_EXACT)) {
                return moved(prev, cur, narrow, top, bottom)
            }
        }

        // Then look close to the expected distance.
        val near = best(prev, cur, top, bottom, band, delta,
            lo = max(1, (expected * NEAR_FROM).toInt()),
            hi = min(maxOffset, (expected * NEAR_TO).toInt() + NEAR_SLACK))

        // Same relaxation as for the hint, measured against the clamped expected distance.
        if (!near.convincing() && !(near.score >= ACCEPT_SCORE_LONE && abs(near.offset - delta) <= REPORTED_EXACT)) {
            // Accept the near candidate if the upper half of the overlap agrees with it.
            if (near.score > 0f &&
                score(prev, cur, near.offset, top, bottom, band * 2, compareLower = false)
                    >= ACCEPT_SCORE_UPPER) {
                return moved(prev, cur, near, top, bottom)
            }
            // A wider search with longer comparisons.
            val farBand = max(band, height / FAR_ROWS)
            // Longer minimum comparisons (height 2400 gives 150 rows) make a far match harder to
            // reach by chance.
            val wide = best(prev, cur, top, bottom, farBand, seed, 1,
                min(moving - farBand, (expected * FAR_TO).toInt() + NEAR_SLACK))
            if (wide.score >= ACCEPT_SCORE_FAR) {
                return moved(prev, cur, wide, top, bottom)
            }
            // A moderately still page that beats every shifted match is taken as unchanged rather
            // than moved.
            if (atRest >= MOSTLY_STILL_SCORE && atRest >= wide.score) {
                return Match(Verdict.UNCHANGED, 0, top, bottom, atRest)
            }
            if (moving < height / SMALL_BAND) {
                return Match(Verdict.UNCHANGED, 0, top, bottom, atRest)
            }
            // Fallback offset: the whole moving region when the gesture should have scrolled past
            // it, else the reported offset, else the seed.
            val settled = when {
                expected >= moving -> moving
                knownOffset in 1..moving -> knownOffset
                else -> seed
            }
            return Match(Verdict.UNSURE, settled, top, bottom, max(near.score, wide.score),
                seamRow(prev, cur, settled, top, bottom))
        }

        return moved(prev, cur, near, top, bottom)
    }

    private fun moved(prev: FrameSignature, cur: FrameSignature, c: Candidate, top: Int, bottom: Int) =
        Match(Verdict.MOVED, c.offset, top, bottom, c.score, seamRow(prev, cur, c.offset, top, bottom))

    /**
     * The row in [cur] at which to join the newly revealed piece.
     *
     * Starting at the static top, looks for a run of rows that agree with [prev] at [offset];
     * the seam starts that run. If no such run is found in the header zone, the seam is kept
     * close below the static top. A blank, agreeing row shortly after it is preferred.
     */
    private fun seamRow(prev: FrameSignature, cur: FrameSignature, offset: Int, top: Int, bottom: Int): Int {
        val h = cur.height
        // Last row of cur whose shifted row still lies inside prev's moving region.
        val end = h - bottom - offset
        val hard = top + (h * HEADER_ZONE).toInt()
        val floor = end - (h * SEAM_GUARD).toInt()
        // Example: h 2400 looks at most 720 rows below top and stops 240 rows before end; a clean
        // run is 120 rows.
        val limit = min(hard, floor)
        val run = h / CLEAN_RUN
        var start = top
        var streak = 0
        var y = top
        while (y < limit) {
            if (sameSeamRow(cur, prev, offset, y)) {
                if (++streak >= run) break
            } else {
                start = y + 1
                streak = 0
            }
            y++
        }
        // No clean run was found before the limit.
        if (y >= limit) start = min(start, top + (h * NOISY_HEADER).toInt())
        val closing = min(start + run, end)
        for (yy in start until closing) {
            // A blank agreeing row within one run after start gives a cut through empty space.
            if (cur.isBlank(yy) && sameSeamRow(cur, prev, offset, yy)) return yy
        }
        return start
    }

    private fun sameSeamRow(cur: FrameSignature, prev: FrameSignature, offset: Int, y: Int): Boolean =
        cur.rowMatches(y, prev, y + offset, MATCH_TOLERANCE) &&
            cur.sameExtremes(y, prev, y + offset)

    /**
     * The share of informative rows of [cur] that match [prev] at offset [o]; 0f when fewer
     * than [minRows] informative rows were compared. With [compareLower] false only the upper
     * half of the overlap is compared.
     */
    private fun score(
        prev: FrameSignature,
        cur: FrameSignature,
        o: Int,
        top: Int,
        bottom: Int,
        minRows: Int,
        compareLower: Boolean = true,
    ): Float {
        val end = cur.height - bottom - o
        // The upper-half mode checks from top to the midpoint of the overlap.
        val stop = if (compareLower) end else top + (end - top) / 2
        var usable = 0
        var same = 0
        for (y in top until stop) {
            // Rows with no detail are not evidence either way.
            if (!cur.isInformative(y)) continue
            usable++
            if (cur.rowMatches(y, prev, y + o, MATCH_TOLERANCE)) same++
        }
        // Too few informative rows scores 0, so blank stretches cannot win.
        return if (usable < minRows) 0f else same.toFloat() / usable
    }

    /**
     * The best-scoring offset in [lo, hi], breaking ties towards [anchor], and the best score
     * found further than [PEAK_WIDTH] from it.
     */
    private fun best(
        prev: FrameSignature,
        cur: FrameSignature,
        top: Int,
        bottom: Int,
        minRows: Int,
        anchor: Int,
        lo: Int,
        hi: Int,
    ): Candidate {
        // An empty range scores -1, which fails every threshold and the near.score > 0f check.
        if (lo > hi) return Candidate(anchor, -1f, 0f)
        val scores = FloatArray(hi - lo + 1)
        var bestOffset = anchor
        var bestScore = -1f
        for (o in lo..hi) {
            val s = score(prev, cur, o, top, bottom, minRows)
            scores[o - lo] = s
            // Scores within 0.005 tie and go to the offset nearer anchor; bestScore keeps the
            // maximum so a tie never lowers it.
            if (s > bestScore + TIE ||
                (s > bestScore - TIE && abs(o - anchor) < abs(bestOffset - anchor))) {
                bestOffset = o
                bestScore = max(s, bestScore)
            }
        }
        // The best score outside the winning peak.
        var runnerUp = 0f
        // Offsets within PEAK_WIDTH are the winner's own shoulder and would otherwise mask a lone
        // peak.
        for (o in lo..hi) if (abs(o - bestOffset) > PEAK_WIDTH) runnerUp = max(runnerUp, scores[o - lo])
        return Candidate(bestOffset, bestScore, runnerUp)
    }
}
