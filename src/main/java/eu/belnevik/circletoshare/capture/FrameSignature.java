/*
 * Holds a grid of brightness cells, stored row by row with cols cells per row, and precomputes
 * per-row sums, darkest and brightest values and a flatness flag so rows of two frames can be
 * compared cheaply. rowMatches compares two rows by their summed cell difference, sameExtremes
 * compares their darkest and brightest cells, and isBlank and isInformative mark rows with too
 * little spread to match on.
 */
package eu.belnevik.circletoshare.capture;

/** Brightness cells of a frame, {@code cols} per row, used to compare rows between frames. */
public final class FrameSignature {
    /** Largest difference in a row's darkest or brightest cell for two rows to have the same
     * extremes. */
    @Deprecated
    public static final int EXTREME_TOLERANCE = 16;

    /** Rows whose brightest and darkest cells differ by less than this carry nothing to match on. */
    @Deprecated
    public static final int FLAT_SPREAD = 12;

    private final int height;
    private final int cols;
    private final int[] cells;
    private final int[] sums;
    private final int[] darkest;
    private final int[] brightest;
    private final boolean[] informative;

    /**
     * Rejects a non-positive size, a cells array not exactly cols*height long, and darkest or
     * brightest arrays not height long; either array left null is computed from cells. Cells are
     * treated as values from 0 to 255, since the minimum search starts at 255 and the maximum
     * search at 0.
     */
    public FrameSignature(int height, int cols, int[] cells, int[] darkest, int[] brightest) {
        h1.f.e(cells, "cells");
        this.height = height;
        this.cols = cols;
        this.cells = cells;
        if (height <= 0 || cols <= 0 || cells.length != cols * height) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (darkest != null && darkest.length != height) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (brightest != null && brightest.length != height) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (darkest == null) {
            darkest = new int[height];
            for (int y = 0; y < height; y++) {
                int cols3 = this.cols;
                int extreme = 255;
                for (int x = 0; x < cols3; x++) {
                    extreme = Math.min(extreme, this.cells[(this.cols * y) + x]);
                }
                darkest[y] = extreme;
            }
        }
        this.darkest = darkest;
        if (brightest == null) {
            brightest = new int[this.height];
            for (int y = 0; y < this.height; y++) {
                int cols4 = this.cols;
                int extreme = 0;
                for (int x = 0; x < cols4; x++) {
                    extreme = Math.max(extreme, this.cells[(this.cols * y) + x]);
                }
                brightest[y] = extreme;
            }
        }
        this.brightest = brightest;
        // informative always comes from cells, while isBlank reads darkest and brightest, which
        // the caller may supply, so the two can disagree for a row. Example: cells 100, 105, 110
        // have a spread of 10, under 12, so the row is not informative.
        this.sums = new int[this.height];
        this.informative = new boolean[this.height];
        for (int y = 0; y < this.height; y++) {
            int cols5 = this.cols;
            int offset = y * cols5;
            int sum = 0;
            int min = 255;
            int max = 0;
            for (int x = 0; x < cols5; x++) {
                int value = this.cells[offset + x];
                sum += value;
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
            this.sums[y] = sum;
            this.informative[y] = max - min >= FLAT_SPREAD;
        }
    }

    /**
     * Bit 8 of mask drops the given darkest and bit 16 drops the given brightest, so those arrays
     * are recomputed from cells.
     */
    public FrameSignature(int height, int cols, int[] cells, int[] darkest, int[] brightest, int mask, h1.d_2 marker) {
        this(height, cols, cells, (mask & 8) != 0 ? null : darkest, (mask & 16) != 0 ? null : brightest);
    }

    public final int[] getCells() {
        return this.cells;
    }

    public final int getCols() {
        return this.cols;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isBlank(int row) {
        return this.brightest[row] - this.darkest[row] < FLAT_SPREAD;
    }

    public final boolean isInformative(int row) {
        return this.informative[row];
    }

    public final boolean rowMatches(int row, FrameSignature other, int otherRow, int tolerance) {
        h1.f.e(other, "other");
        // tolerance is an average per-cell difference: with 4 cols and tolerance 10 the row may
        // differ by 40 in total. The sum check rejects cheaply because a gap between sums can
        // never exceed the total of per-cell gaps, and the loop stops as soon as its running total
        // passes the limit. other is indexed with this frame's cols, so both frames must have the
        // same column count.
        int max = this.cols * tolerance;
        if (Math.abs(this.sums[row] - other.sums[otherRow]) > max) {
            return false;
        }
        int cols = this.cols;
        int offset = row * cols;
        int otherOffset = otherRow * cols;
        int diff = 0;
        for (int x = 0; x < cols; x++) {
            diff += Math.abs(this.cells[offset + x] - other.cells[otherOffset + x]);
            if (diff > max) {
                return false;
            }
        }
        return true;
    }

    public final boolean sameExtremes(int row, FrameSignature other, int otherRow) {
        h1.f.e(other, "other");
        // Example: darkest 40 and 55 pass, but brightest 200 and 220 fail, because 20 is over 16.
        return Math.abs(this.darkest[row] - other.darkest[otherRow]) <= EXTREME_TOLERANCE
                && Math.abs(this.brightest[row] - other.brightest[otherRow]) <= EXTREME_TOLERANCE;
    }

    private static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(h1.d_2 marker) {
            this();
        }
    }
}
