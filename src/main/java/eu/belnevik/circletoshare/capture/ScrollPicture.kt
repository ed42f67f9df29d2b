/*
 * Builds one tall bitmap from the frames captured while a page scrolls. join compares a new
 * frame's row signature with the last frame's through ScrollStitcher.match and draws a grown
 * bitmap, but stores nothing. commit must then be given that result to adopt the bitmap, the
 * signature and the new frame position, and to record the frame's element boxes. start must come
 * first, because until it runs join only returns STILL. When handle removal is on,
 * removeEdgeFloaters paints over right-edge overlays that stayed in place, and olderEdge carries
 * the doubtful ones on to the next downward joining.
 */
package eu.belnevik.circletoshare.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import app.crop.SnapBounds
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The picture being built during a scrolling capture, with the logic to join each extra
 * capture to it.
 */
class ScrollPicture(
  private val removeHandles: () -> Boolean = { true },
) {
  /** What the picture is now. Null until the first frame. */
  var bitmap: Bitmap? = null
    private set

  /** The way the scrolling went at the last joining: null until then. */
  var direction: ScrollCapture.Direction? = null
    private set

  /** How tall the frames are, taken from the first frame. */
  var frameHeight = 0
    private set

  /** Set once a joining was refused for growing the picture past MAX_BYTES. */
  var full = false
    private set

  /** How many frames were matched, for the log only. */
  private var steps = 0

  /** The signature of the last frame, for the next joining to be compared with. */
  private var lastFrame: FrameSignature? = null

  /** And the top of it, in the picture. */
  private var lastFrameTop = 0

  /**
   * The right-edge strips of the last downward joining, with the floaters found there that
   * could not yet be told from the page.
   */
  class OlderEdge(val strip: IntArray, val lower: IntArray, val offset: Int, val seam: Int, val unsettled: List<Patch>)
  // Rows are rows of the lower strip of a joining; x1 and x2 are columns within the edge band, not
  // the picture.
  class Patch(val rows: IntRange, val x1: Int, val x2: Int)
  // Only a downward removeEdgeFloaters run sets this. start clears it, as does any joining that is
  // not MOVED or that runs with handle removal off.
  private var olderEdge: OlderEdge? = null

  /** The elements of each joined frame, with where that frame sits in the picture. */
  private val snapFrames = ArrayList<FrameElements>()

  // Weighted luma in 0..255 with integer maths, ignoring alpha. For example, white 0xFFFFFF gives
  // (30*255+59*255+11*255)/100 = 255.
  private fun brightness(c: Int): Int {
    val r = (c shr 16) and 0xff
    val g = (c shr 8) and 0xff
    val b = c and 0xff
    return (30 * r + 59 * g + 11 * b) / 100
  }

  /** Records the elements of a newly joined frame, moving the ones already kept when the picture grew above. */
  private fun noteElements(going: ScrollCapture.Direction, pasted: Joined, boxes: List<IntArray>?) {
    // Returns early when there was no match, when this frame has no boxes, or when start recorded
    // no boxes for the first frame.
    val match = pasted.match ?: return
    if (boxes == null) return
    if (snapFrames.isEmpty()) return
    // start records the first frame with fixed bands of 0, so the first match supplies the real
    // header and footer heights.
    if (snapFrames.size == 1) snapFrames[0] = FrameElements(
      snapFrames[0].top,
      match.staticTop,
      match.staticBottom,
      snapFrames[0].boxes
    )
    if (going == ScrollCapture.Direction.UP) {
      // Each of what we already had now shows this much further down in the picture,
      // as the new capture was laid above all else.
      for (i in snapFrames.indices) snapFrames[i] = FrameElements(
        snapFrames[i].top + match.offset,
        snapFrames[i].fixedTop,
        snapFrames[i].fixedBottom,
        snapFrames[i].boxes
      )
    }
    // For an upward joining pasted.frameTop is 0. For a downward one it is the previous frame top
    // plus the offset.
    snapFrames.add(FrameElements(pasted.frameTop, match.staticTop, match.staticBottom, boxes))
  }

  class Rows(val bitmap: Bitmap, val offset: Int)

  /** The contrast of a band of a strip: the difference of its darkest and its brightest. */
  private fun contrast(
    width: Int, pixels: IntArray, shift: Int, r1: Int, r2: Int, x1: Int, x2: Int
  ): Int {
    /**
     * Samples every other row and column. shift lets the same band be read from a strip whose rows
     * are offset. An empty band returns 0 - 255 = -255.
     */
    var lo = 255
    var hi = 0
    for (y in (r1 + shift until r2 + shift) step 2) {
      for (x in (x1 until x2) step 2) {
        val b = brightness(pixels[y * width + x])
        if (b < lo) lo = b
        if (b > hi) hi = b
      }
    }
    return hi - lo
  }

  /**
   * The smallest mean row difference of a band of one strip against the other, over shifts of
   * up to a sixth of the frame either way, and the shift it was found at.
   */
  private fun unlike(
    frameHeight: Int,
    width: Int,
    olderPixels: IntArray,
    lower: IntArray,
    r1: Int,
    r2: Int,
    x1: Int,
    x2: Int
  ): Pair<Int, Int> {
    var best = Int.MAX_VALUE
    var bestShift = 0
    // For example, a frame height of 1200 tries shifts -200..200. Shifts that push the band
    // outside the frame are skipped, and if every shift is skipped the result is Int.MAX_VALUE at
    // shift 0. The strict comparison below keeps the first of tied shifts.
    for (o in -(frameHeight / FLOATER_REACH)..frameHeight / FLOATER_REACH) {
      if (r1 < 0 || r2 > frameHeight || r1 + o < 0 || r2 + o > frameHeight) continue
      var sum = 0
      var n = 0
      for (r in r1 until r2 step 2) sum += rowDiff(
        width,
        olderPixels,
        r,
        lower,
        r + o,
        x1,
        x2
      )
        .also { n++ }
      if (n > 0 && sum / n < best) {
        best = sum / n
        bestShift = o
      }
    }
    return best to bestShift
  }

  /** Copies the given rows of a strip, widened by 16 columns on each side, over the picture. */
  private fun paint(
    width: Int,
    frameHeight: Int,
    bitmap: Bitmap,
    left: Int,
    rows: IntRange,
    pixels: IntArray,
    offset: Int,
    shift: Int,
    x1: Int,
    x2: Int
  ) {
    // Source row r is read at r + offset and written at picture row r + shift, at column left +
    // lo. Rows that fall outside the strip or the bitmap are skipped.
    val lo = (x1 - FLOATER_PAD).coerceAtLeast(0)
    val hi = (x2 + FLOATER_PAD).coerceAtMost(width)
    for (r in rows) {
      if (r + offset !in 0 until frameHeight) continue
      val y = r + shift
      if (y !in 0 until bitmap.height) continue
      bitmap.setPixels(pixels, (r + offset) * width + lo, width, left + lo, y, hi - lo, 1)
    }
  }

  /** The mean brightness difference of a row of one strip against a row of another, over the columns x1 until x2. */
  private fun rowDiff(width: Int, a: IntArray, ra: Int, b: IntArray, rb: Int, x1: Int = 0, x2: Int = width): Int {
    var total = 0
    var n = 0
    // Spans wider than 48 columns sample every third column. For example, 172 columns read 58
    // samples and 40 columns read all 40. An empty span gives 0.
    val step = if (x2 - x1 > 48) 3 else 1
    for (x in x1 until x2 step step) {
      total += abs(brightness(a[ra * width + x]) - brightness(b[rb * width + x]))
      n++
    }
    return if (n == 0) 0 else total / n
  }

  /** The result of joining a frame to the picture, kept only once given to commit. */
  class Joined(
    val outcome: ScrollCapture.Outcome,
    val bitmap: Bitmap?,
    val signature: FrameSignature?,
    val frameTop: Int,
    val match: ScrollStitcher.Match? = null
  )

  /** Begins a new picture from its first frame. */
  fun start(first: Bitmap, signature: FrameSignature, boxes: List<IntArray>?) {
    snapFrames.clear()
    boxes?.let { snapFrames.add(FrameElements(0, 0, 0, it)) }
    olderEdge = null
    bitmap = first
    full = false
    direction = null
    lastFrame = signature
    lastFrameTop = 0
    frameHeight = first.height
  }

  /** Keeps what a joining made, and returns its outcome. */
  fun commit(going: ScrollCapture.Direction, joined: Joined, boxes: List<IntArray>?): ScrollCapture.Outcome {
    joined.bitmap?.let {
      bitmap = it
      direction = going
      noteElements(going, joined, boxes)
    }
    joined.signature?.let { lastFrame = it }
    lastFrameTop = joined.frameTop
    if (joined.outcome == ScrollCapture.Outcome.TOO_LONG) full = true
    return joined.outcome
  }

  /**
   * Matches a frame against the last one and builds the picture grown by it, without keeping
   * it: that is left to commit.
   */
  fun join(
    going: ScrollCapture.Direction,
    frame: Bitmap,
    expected: Int,
    appSays: Int,
    minTop: Int,
    minBottom: Int
  ): Joined {
    // STILL with nothing to keep. It is returned when start has not run or when the frames did not
    // change.
    val joined = Joined(ScrollCapture.Outcome.STILL, null, null, lastFrameTop)
    val bmp = bitmap ?: return joined
    val previous = lastFrame ?: return joined
    // A frame of another size cannot be matched. FAILED leaves the picture as it was.
    if (frame.width != bmp.width || frame.height != frameHeight) {
      return Joined(ScrollCapture.Outcome.FAILED, null, null, lastFrameTop)
    }
    val t = SystemClock.uptimeMillis()
    val signature = signatureOf(frame)
    // The upper frame always goes first: the old frame when scrolling down, the new one when
    // scrolling up. As the drawing below uses them, row s of the lower frame equals row s + offset
    // of the upper, and the switch to the lower frame happens at its row seam.
    val match = when (going) {
      ScrollCapture.Direction.DOWN -> ScrollStitcher.match(previous, signature, expected, minTop, minBottom, appSays)
      else -> ScrollStitcher.match(signature, previous, expected, minTop, minBottom, appSays)
    }
    steps++
    Log.d(
      TAG,
      "capture more #$steps: $going ${match.verdict} offset=${match.offset} expected=$expected " +
        "score=${"%.2f".format(match.score)} fixedTop=${match.staticTop} seam=${match.seam} " +
        "fixedBottom=${match.staticBottom} frame=${frame.width}x${frame.height} " +
        "soFar=${bmp.height} minTop=$minTop minBottom=$minBottom appSays=$appSays " +
        "matchMs=${SystemClock.uptimeMillis() - t}"
    )

    if (match.verdict == ScrollStitcher.Verdict.UNCHANGED) return joined

    val seam = match.seam
    // Dropping the kept strips here stops strips from an unsure joining, or from a run without
    // handle removal, from being used later.
    if (match.verdict != ScrollStitcher.Verdict.MOVED || !removeHandles()) olderEdge = null
    val outcome =
      if (match.verdict == ScrollStitcher.Verdict.MOVED) ScrollCapture.Outcome.EXTENDED
      else ScrollCapture.Outcome.UNSURE
    // ARGB_8888 takes 4 bytes a pixel. For example, width 1080 and height 20000 plus offset 800
    // gives 89,856,000 bytes, under the 100,663,296 allowed. A refusal comes back as TOO_LONG,
    // which commit turns into full.
    if (bmp.width.toLong() * (bmp.height + match.offset) * 4 > MAX_BYTES) {
      return Joined(ScrollCapture.Outcome.TOO_LONG, null, null, lastFrameTop)
    }

    val grown: Bitmap
    if (going == ScrollCapture.Direction.UP) {
      // For example, seam 300, offset 500 and a picture of 2000 rows give picSeam 800 and picEnd
      // 2500. The new frame fills rows 0..799 and the old picture follows from its row 300.
      val picSeam = seam + match.offset
      val picEnd = picSeam + bmp.height - seam
      grown = Bitmap.createBitmap(bmp.width, picEnd, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(grown)
      canvas.drawBitmap(frame, Rect(0, 0, bmp.width, picSeam), Rect(0, 0, bmp.width, picSeam), null)
      canvas.drawBitmap(bmp, Rect(0, seam, bmp.width, bmp.height), Rect(0, picSeam, bmp.width, picEnd), null)
      if (match.verdict == ScrollStitcher.Verdict.MOVED && removeHandles()) removeEdgeFloaters(
        going, grown, Rows(frame, 0), Rows(bmp, 0), match, 0, picSeam
      )
    } else {
      // For example, lastFrameTop 1000, seam 300, offset 500 and frame height 2000 give picSeam
      // 1300. Old rows 0..1799 are kept, frame rows 300.. fill 1800..3499, and picEnd is 3500.
      val picSeam = lastFrameTop + seam
      val picEnd = picSeam + match.offset + frame.height - seam
      grown = Bitmap.createBitmap(bmp.width, picEnd, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(grown)
      canvas.drawBitmap(bmp, Rect(0, 0, bmp.width, picSeam + match.offset), Rect(0, 0, bmp.width, picSeam + match.offset), null)
      canvas.drawBitmap(frame, Rect(0, seam, bmp.width, frame.height), Rect(0, picSeam + match.offset, bmp.width, picEnd), null)
      if (match.verdict == ScrollStitcher.Verdict.MOVED && removeHandles()) removeEdgeFloaters(
        going, grown, Rows(bmp, lastFrameTop), Rows(frame, 0), match, lastFrameTop, picSeam + match.offset
      )
      // The new last frame sits offset rows below the old one.
      return Joined(outcome, grown, signature, lastFrameTop + match.offset, match)
    }
    // When scrolling up, the new frame becomes the top of the picture.
    return Joined(outcome, grown, signature, 0, match)
  }

  /**
   * Paints over floating elements at the right edge (such as scroll handles) that stayed in
   * place while the page moved under them. Floaters that cannot yet be told from the page are
   * kept for the next downward joining.
   */
  private fun removeEdgeFloaters(
    going: ScrollCapture.Direction, grown: Bitmap, upper: Rows, lower: Rows,
    match: ScrollStitcher.Match, upperTop: Int, seamInPicture: Int
  ) {
    val height = frameHeight
    val offset = match.offset
    val width = grown.width
    // For example, a width of 1080 gives a band of 172 columns starting at column 908.
    val band = (width * EDGE_STRIP).toInt()
    val left = width - band
    val r0 = match.staticTop
    // Stopping offset rows above the footer keeps row r + offset of the upper strip inside the
    // frame.
    val r1 = height - match.staticBottom - offset
    val o = olderEdge
    // olderEdge is taken and cleared before the early return, so kept strips never outlive one
    // joining.
    olderEdge = null
    if (band < 8 || r1 - r0 < 32) return
    val upperPixels = IntArray(band * height)
    // Each strip is band columns wide and a full frame tall, read from its frame's top row in its
    // source bitmap.
    upper.bitmap.getPixels(upperPixels, 0, band, left, upper.offset, band, height)
    val lowerPixels = IntArray(band * height)
    lower.bitmap.getPixels(lowerPixels, 0, band, left, lower.offset, band, height)
    // The older strip when it goes the same way and has the same size, else this joining's own.
    val prev = o?.lower?.takeIf { going == ScrollCapture.Direction.DOWN && it.size == band * height } ?: upperPixels
    val unsettled = ArrayList<Patch>()
    var next = r0
    while (next < r1) {
      val r = next
      // A lower row that matches its upper twin within a mean of 10 is page that scrolled
      // normally.
      if (rowDiff(band, lowerPixels, r, upperPixels, r + offset) <= FLOATER_DIFF) {
        next = r + 1
        continue
      }
      // Follow the run of differing rows, allowing gaps of up to 4 alike rows.
      var end = r + 1
      var gap = 0
      while (end < r1 && gap <= FLOATER_GAP) {
        if (rowDiff(band, lowerPixels, end, upperPixels, end + offset) > FLOATER_DIFF) gap = 0 else gap++
        end++
      }
      // Removes the alike rows the gap allowance ran past.
      end -= gap
      next = end
      // Runs shorter than 16 rows, or longer than a fifth of the frame (400 rows for a 2000-row
      // frame), are not taken as floaters.
      if (end - r < FLOATER_MIN_ROWS || end - r > height / FLOATER_MAX_SHARE) continue
      if (end <= match.seam) continue
      val y1 = (r - FLOATER_PAD).coerceAtLeast(r0)
      val y2 = (end + FLOATER_PAD).coerceAtMost(r1)
      // The columns whose mean difference over the run exceeds 10, sampled every other column, set
      // c1 and c2.
      var c1 = band
      var c2 = 0
      for (x in 0 until band step 2) {
        var sum = 0
        var n = 0
        for (y in r until end step 2) {
          sum += abs(brightness(lowerPixels[y * band + x]) - brightness(upperPixels[(y + offset) * band + x]))
          n++
        }
        if (sum / n > FLOATER_DIFF) {
          if (x < c1) c1 = x
          c2 = (x + 2).coerceAtMost(band)
        }
      }
      // Regions narrower than 8 columns, or starting within 4 columns of the band's left side, are
      // skipped. So are flat regions with a contrast under 40.
      if (c2 - c1 < FLOATER_MIN_COLS) continue
      if (c1 < FLOATER_INSET) continue
      if (contrast(band, lowerPixels, 0, r, end, c1, c2) < FLOATER_CONTRAST) continue

      // A floater keeps its place on the screen while the page moves, so it matches the
      // other strip at some small shift much better than the page there does.
      val (score, shift) = unlike(height, band, lowerPixels, prev, r, end, c1, c2)
      // The same test the other way round: the upper strip's band is matched against the lower
      // strip.
      val (prevScore, _) = unlike(height, band, prev, lowerPixels, r + offset, end + offset, c1, c2)
      val contrast = contrast(band, upperPixels, offset, r, end, c1, c2)
      // For example, score 12 and prevScore 40 give 120 <= 200, so the region is held. Score 25
      // against 40 gives 250 > 200, so it is held only if the upper strip is flat there.
      val held = score <= FLOATER_ALIKE &&
                (contrast < FLOATER_CONTRAST || prevScore >= FLOATER_UNLIKE && score * 10 <= prevScore * FLOATER_CLEARLY)
      Log.d(
        TAG,
        "capture more:   edge rows $r..$end cols $c1..$c2: unlike its twin by $score" +
          " (new part) / $prevScore (part before)"
      )
      if (held) {
        // Paint the floater in the new part over with the rows of the other strip.
        paint(band, height, grown, left, max(y1, match.seam) until y2, upperPixels, offset, seamInPicture - match.seam, c1, c2)
        Log.d(TAG, "capture more:   handle in the new part, painted over")
        // Also paint over where it first showed in the part before, if it was seen there.
        if (o != null) o.unsettled.forEach { p ->
          if (p.rows.first > end + shift + FLOATER_PAD || p.rows.last < r + shift - FLOATER_PAD) return@forEach
          val section = max(p.rows.first - FLOATER_PAD, o.seam)..p.rows.last + FLOATER_PAD
          paint(band, height, grown, left, section, o.strip, o.offset, upperTop, p.x1, p.x2)
          Log.d(TAG, "capture more:   and at rows ${p.rows} of the part before, where it first showed")
        }
      } else unsettled.add(Patch(r until end, c1, c2))
    }
    // Upward joinings keep nothing. This joining's lower strip becomes the next joining's prev.
    if (going == ScrollCapture.Direction.DOWN) olderEdge = OlderEdge(upperPixels, lowerPixels, offset, match.seam, unsettled)
  }

  /**
   * The brightness of each row at SAMPLE_COLS columns, with each row's darkest and brightest
   * level between the outermost of those columns.
   */
  fun signatureOf(bitmap: Bitmap): FrameSignature {
    val width = bitmap.width
    val height = bitmap.height
    val samples = SAMPLE_COLS
    // Columns are spread evenly from a 3% inset across 94% of the width. For example, a width of
    // 1000 gives column 37 first and column 962 last.
    val cols = IntArray(samples) { i ->
      val t = SAMPLE_INSET + 0.94f * (i + 0.5f) / samples
      (t * width).toInt().coerceIn(0, width - 1)
    }
    val levels = IntArray(height * samples)
    val rowMin = IntArray(height)
    val rowMax = IntArray(height)
    // One buffer is reused for each block of up to 64 rows; the last block may be shorter.
    val rows = IntArray(width * ROWS_AT_ONCE)
    var y = 0
    while (y < height) {
      val n = min(ROWS_AT_ONCE, height - y)
      bitmap.getPixels(rows, 0, width, 0, y, width, n)
      for (i in 0 until n) {
        for (s in 0 until samples) {
          levels[(y + i) * samples + s] = brightness(rows[i * width + cols[s]])
        }
        var lo = 255
        var hi = 0
        // Every column between the first and the last sample counts here, not only the sampled
        // ones.
        for (j in (cols.first()..cols.last())) {
          val b = brightness(rows[i * width + j])
          if (b < lo) lo = b
          if (b > hi) hi = b
        }
        rowMin[y + i] = lo
        rowMax[y + i] = hi
      }
      y += n
    }
    return FrameSignature(height, samples, levels, rowMin, rowMax)
  }

  /** The boxes of the elements in the picture, or null if there are none. */
  fun snapBounds(): SnapBounds? {
    val picture = bitmap ?: return null
    // Each box is read as left, top, right, bottom in picture rows.
    val boxes = ScrollSnap.boxesInPicture(snapFrames, frameHeight)
    val elements = boxes.map { Rect(it[0], it[1], it[2], it[3]) }
    Log.d(
      TAG,
      "capture more: snap: ${elements.size} boxes in a picture of ${picture.height} rows, from " +
        "${snapFrames.joinToString { "${it.boxes.size}@${it.top}(${it.fixedTop}/${it.fixedBottom})" }}; " +
        "lowest at ${elements.maxOfOrNull { it.bottom }}"
    )
    // Returns null when no boxes come out, even though a picture exists.
    if (elements.isEmpty()) return null
    return SnapBounds(elements, picture.width, picture.height)
  }

  companion object {
    private const val TAG = "CircleToShare"

    /** The largest the picture may grow, in bytes. */
    const val MAX_BYTES = 96L * 1024 * 1024

    /** How many rows of a frame are read at once. */
    private const val ROWS_AT_ONCE = 64

    /** The share of the width, at the right edge, searched for floaters. */
    private const val EDGE_STRIP = 0.16f

    /** How many columns of each row go into a frame's signature. */
    private const val SAMPLE_COLS = 64

    /** The share of the width left out at either side when sampling. */
    private const val SAMPLE_INSET = 0.03f

    private const val FLOATER_ALIKE = 30
    private const val FLOATER_CLEARLY = 5
    private const val FLOATER_REACH = 6
    private const val FLOATER_DIFF = 10
    private const val FLOATER_GAP = 4
    private const val FLOATER_INSET = 4
    private const val FLOATER_UNLIKE = 30
    private const val FLOATER_MIN_COLS = 8
    private const val FLOATER_PAD = 16
    private const val FLOATER_MIN_ROWS = 16
    private const val FLOATER_MAX_SHARE = 5
    private const val FLOATER_CONTRAST = 40
  }
}
