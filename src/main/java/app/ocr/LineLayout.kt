/*
 * Turns OCR word boxes and the grayscale page image into an ordered list of document blocks:
 * tables, code, headings, list items, quotes and paragraphs. detectBlocks drives the work: it
 * keeps confident words, groups them into lines by vertical overlap and measures each line. It
 * then scans the image for thin, long, uniform strokes that could be table rules and hands the
 * lines inside such a grid to assignToGrid. The remaining lines get flags from background
 * sampling, bullet matching and hasBulletMark, are split into groups by spacing, size and
 * alignment, and each group is classified, with mergeWrappedLines joining its wrapped lines.
 * findCenters and percentile are helpers for rule detection and the median gray level.
 */
package app.ocr

import app.ocr.TextUtils2.concatLines
import app.util.average
import app.util.dropLeadingChars
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object LineLayout {
    /**
     * Matches a leading marker, either a bullet symbol or a one-to-three-digit number followed by
     * "." or ")", plus the whitespace after it; group 1 is the marker alone, and the whole match
     * is the prefix that detectBlocks strips from list items.
     */
    val BULLET_PATTERN = Regex("^\\s*([•·●◦▪‣*–-]|\\d{1,3}[.)])\\s+")
    /**
     * Matches text that starts with an interactive prompt, a comment opener or one of several
     * common keywords; detectBlocks counts it as code-like.
     */
    val PROMPT_PATTERN = Regex("^(>>>|\\.\\.\\.|\\$ |//|def |class |import |from |return |const |let |var |function )")
    /**
     * Matches two or more adjacent brackets or operators from the set, or a word character
     * followed by a parenthesised span.
     */
    val CODE_PATTERN = Regex("[{}();=\\[\\]<>]{2,}|\\w\\(.*\\)")

    /**
     * Looks in a band just left of [x0], over the vertical span [y0, y1), for
     * a small, roughly square, mostly filled mark whose pixels differ from the
     * band's typical value, such as a bullet glyph drawn in front of a line.
     */
    fun hasBulletMark(image: IntGrid, x0: Float, y0: Float, y1: Float, lineH: Float): Boolean {
        // The band runs from 1.6 line heights left of x0 to a tenth of a line height left of it;
        // with lineH 20 that is x0-32 up to x0-2.
        val pad = lineH * 0.1f
        val bandLeft = (x0 - lineH * 1.6f).coerceAtLeast(0f).toInt()
        val bandRight = (x0 - pad).toInt()
        val top = y0.toInt().coerceAtLeast(0)
        val bottom = y1.toInt().coerceAtMost(image.height)
        // Bands narrower than 4 pixels, empty vertical spans and bands reaching past the image's
        // right edge are rejected before any pixel is read.
        if (bandRight - bandLeft < 4 || bottom <= top || bandRight > image.width) return false
        val samples = buildList {
            for (y in top until bottom) for (x in bandLeft until bandRight) {
                add(image.get(x, y).toFloat())
            }
        }
        // The band's mean is the background reference, so a mark must stand out from the band
        // itself rather than from a fixed gray.
        val bg = average(samples)
        val tolerance = 40f
        var minX = Int.MAX_VALUE
        var maxX = -1
        var minY = Int.MAX_VALUE
        var maxY = -1
        var count = 0
        for (y in top until bottom) for (x in bandLeft until bandRight) {
            // Every pixel more than 40 gray levels from that mean counts as ink and widens the
            // bounding box of the candidate mark.
            if (abs(image.get(x, y) - bg) > tolerance) {
                count++
                minX = min(minX, x); maxX = max(maxX, x)
                minY = min(minY, y); maxY = max(maxY, y)
            }
        }
        // Fewer than 4 ink pixels is treated as noise.
        if (count < 4) return false
        val w = (maxX - minX + 1).toFloat()
        val h = (maxY - minY + 1).toFloat()
        // Both sides must lie between the padding and 0.45 line heights; with lineH 20 that is 2
        // to 9 pixels.
        if (!(w <= lineH * 0.45f && pad <= w && h <= lineH * 0.45f && pad <= h)) return false
        val boxAspect = w / h
        // A box of 6 by 6 has aspect 1.0 and passes; it then needs more than 18 ink pixels to pass
        // the fill test below.
        if (boxAspect !in 0.6f..1.6f) return false
        // mostly filled bounding box: a solid mark rather than scattered noise.
        return count > w * 0.5f * h
    }

    /**
     * Joins the lines of a block into text runs. A line continues the previous
     * one when the room the previous line left before [rightEdge] could not have
     * held this line's first word; otherwise a line break run is inserted.
     * A trailing hyphen followed by a lowercase continuation is dropped.
     */
    fun mergeWrappedLines(lines: List<WordLine>, rightEdge: Float): ArrayList<TextRun> {
        // lines must not be empty, because texts[0] seeds the first run.
        val texts = lines.map { it.toText(false) }
        val sb = StringBuilder(texts[0])
        val runs = ArrayList<TextRun>()
        for (i in 1 until lines.size) {
            // The previous line's right edge: the right side of its last word.
            val previousRight = lines[i - 1].right
            val nextStr = texts[i]
            val sp = nextStr.indexOf(' ')
            val wordLen = if (sp == -1) nextStr.length else nextStr.substring(0, sp).length
            // Room left at the end of the previous line, compared with the
            // width of this line's first word plus two characters.
            val charWidth = lines[i - 1].charWidth
            val breakGap = rightEdge - previousRight
            // Example: rightEdge 500, previous right edge 430 and charWidth 8 leave 70 pixels of
            // room; a first word "columns" needs (7+2)*8 = 72, so the line is treated as a wrap
            // and joined.
            if (breakGap < (wordLen + 2) * charWidth) {
                // "exam-" followed by "ple" becomes "example"; a hyphen before an uppercase or
                // non-letter start is kept and a space is added.
                if (sb.endsWith("-") && nextStr.firstOrNull()?.isLowerCase() == true) {
                    sb.setLength(sb.length - 1)
                    sb.append(nextStr)
                } else {
                    sb.append(' ').append(nextStr)
                }
            } else {
                // Enough room means the previous line ended on purpose, so the text so far is
                // closed and a "\n" run separates it from the next one.
                runs.add(TextRun(sb.toString()))
                runs.add(TextRun("\n"))
                sb.setLength(0)
                sb.append(nextStr)
            }
        }
        runs.add(TextRun(sb.toString()))
        return runs
    }

    /**
     * Returns the first gray level at which the running count exceeds target, which is the value
     * at zero-based position target in sorted order. Example: hist[10]=3 and hist[20]=2 give 10
     * for target 2 and 20 for target 3. A target of at least the total count yields 255. hist
     * needs at least 256 entries.
     */
    fun percentile(hist: IntArray, target: Int): Int {
        var cumulative = 0
        for (i in 0..255) {
            cumulative += hist[i]
            if (cumulative > target) return i
        }
        return 255
    }

    /**
     * Builds table rows of cell text from the layout's ascending row bounds and column
     * bounds, or returns null when every cell ends up empty.
     */
    fun assignToGrid(layout: LineLayoutInfo, image: IntGrid, lines: ArrayList<WordLine>): ArrayList<ArrayList<String>>? {
        val rowBounds = layout.rowBounds
        val colBounds = layout.colBounds
        val nRows = rowBounds.size - 1
        val nCols = colBounds.size - 1

        // Map each word to its grid position
        val gridMap: MutableMap<Pair<Int,Int>, ArrayList<OcrLine>> = HashMap()
        for (line in lines) {
            for (w in line.words) {
                val cx = (w.left + w.right) / 2f
                val cy = (w.top + w.bottom) / 2f
                // Counting bounds below the word's centre gives its index: with bounds [100, 150,
                // 200], cy 170 counts 2 and lands in row 1; cy 90 gives -1 and cy 210 gives 2, and
                // both are skipped as outside the grid.
                val row = rowBounds.count { it < cy } - 1
                val col = colBounds.count { it < cx } - 1
                if (row < 0 || row >= nRows || col < 0 || col >= nCols) continue
                gridMap.getOrPut(Pair(row, col)) { ArrayList() }.add(w)
            }
        }

        // An empty cell with no horizontal border line at its top continues the cell above
        val owners = HashMap<Pair<Int,Int>, Pair<Int,Int>>()
        // Each column is walked top-down, so the entry for the row above is always filled before a
        // cell looks it up.
        for (col in 0 until nCols) {
            for (row in 0 until nRows) {
                val cell = Pair(row, col)
                // Row 0 and every cell holding words own themselves.
                if (row == 0 || gridMap.containsKey(Pair(row, col))) {
                    owners[cell] = Pair(row, col)
                    continue
                }
                val rowTop = rowBounds[row]
                val borderCheckLeft  = colBounds[col] + 4
                val borderCheckRight = colBounds[col + 1] - 4
                if (borderCheckRight <= borderCheckLeft) {
                    owners[cell] = Pair(row, col); continue
                }
                // Looks for a horizontal rule within 2 pixels of the row's top bound, across the
                // cell width minus 4 pixels at each side.
                val yStart = max(0, rowTop - 2)
                val yEnd = min(image.height, rowTop + 3)
                var hasBorder = false
                for (y in yStart until yEnd) {
                    var borderPixels = 0
                    for (x in borderCheckLeft until borderCheckRight) {
                        // A pixel counts toward a border when it differs from layout.medianGray by more
                        // than 28.
                        if (abs(image.get(x, y) - layout.medianGray) > 28f) borderPixels++
                    }
                    // More than 60% of the checked span on a single scan row marks a border.
                    if (borderPixels > (borderCheckRight - borderCheckLeft) * 0.6) {
                        hasBorder = true
                        break
                    }
                }
                // Without a border, the cell takes the owner of the cell above, so a run of empty,
                // unbordered cells chains up to the first occupied or bordered cell.
                owners[cell] = if (hasBorder) Pair(row, col)
                    else owners[Pair(row - 1, col)] ?: Pair(row - 1, col)
            }
        }

        val mergedGrid: MutableMap<Pair<Int,Int>, ArrayList<OcrLine>> = HashMap()
        // Words from each occupied cell are pooled under its owner.
        for ((cellPosition, items) in gridMap) {
            val owner = owners[cellPosition]!!
            mergedGrid.getOrPut(owner) { ArrayList() }.addAll(items)
        }

        val rows = ArrayList<ArrayList<String>>()
        for (row in 0 until nRows) {
            val cells = ArrayList<String>()
            for (col in 0 until nCols) {
                // Cells are looked up through their owner, so a cell that continues the one above
                // shows the owner's joined text as well.
                val grouped = mergedGrid[owners[Pair(row, col)]] ?: emptyList()
                // Within a cell, words read top to bottom, then left to right, joined by single
                // spaces.
                cells.add(grouped.sortedWith(compareBy<OcrLine>({ it.top }, { it.left })).joinToString(" ") { it.text })
            }
            rows.add(cells)
        }
        // Drop empty rows
        val nonEmpty = ArrayList<ArrayList<String>>()
        // A row is dropped when it has no columns or all its cells are empty strings.
        for (rowValues in rows) { if (rowValues.isEmpty() || rowValues.all { it.isEmpty() }) continue; nonEmpty.add(rowValues) }
        // Drop empty columns
        val keepCols = ArrayList<Int>()
        // A column is kept when at least one surviving row has text in it; with no surviving rows
        // no column is kept.
        for (col in 0 until nCols) { if (nonEmpty.isEmpty()) continue; if (nonEmpty.any { it[col].isNotEmpty() }) keepCols.add(col) }
        val out = ArrayList<ArrayList<String>>()
        for (row in nonEmpty) {
            val keptCells = ArrayList<String>()
            for (col in keepCols) { keptCells.add(row[col]) }
            out.add(keptCells)
        }
        // An all-empty grid gives null, and detectBlocks then treats those lines as ordinary text.
        return if (out.isEmpty()) null else out
    }

    /**
     * Returns the midpoint index of each run of true values that is at most 5 long; longer runs
     * are ignored. Example: false,true,true,true,false gives [2], and a run of 6 gives nothing, so
     * only thin strokes survive.
     */
    fun findCenters(mask: BooleanArray): ArrayList<Int> {
        val centers = ArrayList<Int>()
        var i = 0
        while (i < mask.size) {
            if (mask[i]) {
                var j = i
                while (j + 1 < mask.size && mask[j + 1]) j++
                if (j - i + 1 <= 5) centers.add((i + j) / 2)
                i = j + 1
            } else i++
        }
        return centers
    }

    /**
     * Returns blocks for one page; wordBoxes are words with text and score, and image is a
     * grayscale page read through get(x, y) and data.
     */
    fun detectBlocks(wordBoxes: List<OcrLine>, image: IntGrid): ArrayList<Block> {
        val confident = ArrayList<OcrLine>()
        // Words scoring below 0.5 or holding only whitespace are discarded.
        for (line in wordBoxes) if (line.score >= 0.5f && !line.text.isBlank()) confident.add(line)

        // NFKC folds compatibility forms (e.g. the "ﬁ" ligature into "fi")
        // in each line's text.
        val textNormalized = confident.map { line ->
            OcrLine(
                line.left, line.top, line.right, line.bottom,
                Normalizer.normalize(line.text, Normalizer.Form.NFKC),
                line.score
            )
        }
        // With no confident words there is nothing to lay out, so an empty list is returned.
        if (textNormalized.isEmpty()) return ArrayList()

        // Group words into lines by vertical overlap
        val sorted = textNormalized.sortedWith(ItemComparator(2))
        val lines = ArrayList<WordLine>()
        for (word in sorted) {
            var target: WordLine? = null
            for (ln in lines) {
                // A word joins the first line it overlaps by more than half the shorter height: a
                // word spanning 100–120 and a line spanning 105–125 overlap by 15, which exceeds
                // 10.
                val overlap = min(word.bottom, ln.bottom) - max(word.top, ln.top)
                val minHeight = min(word.bottom - word.top, ln.bottom - ln.top)
                if (overlap > minHeight * 0.5f) {
                    target = ln
                    break
                }
            }
            // Joining widens the line's vertical span to cover the new word.
            if (target != null) {
                target.words.add(word)
                target.top = min(target.top, word.top)
                target.bottom = max(target.bottom, word.bottom)
            } else {
                val newLine = WordLine(word.top, word.bottom)
                newLine.words.add(word)
                lines.add(newLine)
            }
        }

        for (ln in lines) {
            // After the words are sorted, the line gets its left and right edges, its mean word
            // height and its total character count.
            ln.words.sortWith(ItemComparator(1))
            ln.left = ln.words.first().left
            ln.right = ln.words.last().right
            ln.height = average(ln.words.map { it.bottom - it.top })
            ln.charCount = ln.words.sumOf { it.text.length }
            // charWidth is roughly the total word width over the total character count: "ab" 20
            // pixels wide and "cde" 30 wide give 50/5 = 10.
            ln.charWidth = ln.words.sumOf {
                ((it.right - it.left) / max(1, it.text.length) * it.text.length).toDouble()
            }.toFloat() / max(1, ln.charCount)
        }

        val sortedLines = lines.sortedWith(ItemComparator(3))

        val histogram = IntArray(256)
        // bgColor, the most frequent gray level, is taken as the page background.
        for (v in image.data) histogram[v.coerceIn(0, 255)]++
        val bgColor = histogram.indices.maxByOrNull { histogram[it] }!!.toFloat()
        // Each line contributes its charWidth once per five characters, with at least one copy, so
        // a 50-character line weighs ten times as much as a 3-character one.
        val pageCharWidth = average(sortedLines.flatMap { List(max(1, it.charCount / 5)) { _ -> it.charWidth } })
        // The median gray level comes from the two middle positions for an even pixel count and
        // the single middle one for an odd count.
        val nHist = IntArray(256)
        for (v in image.data) nHist[v.coerceIn(0, 255)]++
        val medianVal = if (image.data.size % 2 == 1) {
            percentile(nHist, image.data.size / 2).toFloat()
        } else {
            (percentile(nHist, image.data.size / 2 - 1) + percentile(nHist, image.data.size / 2)) / 2f
        }
        // For each image row, every second pixel is sampled; a sample extends a run only if it is
        // more than 28 levels from the median and within 10 of its left neighbour. A row counts as
        // a rule when its longest run covers at least 40% of the width, so at width 1000 it needs
        // 200 samples.
        val halfW = (image.width + 1) / 2
        val contentMask = BooleanArray(image.height) { y ->
            var bestLen = 0
            var runLen = 0
            for (x2 in 0 until halfW) {
                val x = x2 * 2
                if (abs(image.get(x, y) - medianVal) <= 28f) {
                    runLen = 0
                    continue
                }
                if (x <= 0 || abs(image.get(x, y) - image.get(x - 1, y)) >= 10) {
                    runLen = 0
                    continue
                }
                runLen++
                if (runLen > bestLen) bestLen = runLen
            }
            bestLen * 2 >= image.width * 0.4
        }
        // Thin runs of rule rows collapse to their centres; at least three horizontal rules are
        // needed to attempt a table.
        val rowCenters = findCenters(contentMask)
        val layout: LineLayoutInfo? = if (rowCenters.size >= 3) {
            val startY = rowCenters.first()
            val endY = rowCenters.last()
            val totalH = endY - startY
            // Columns are scanned like rows, every second pixel from the first to the last
            // horizontal rule, recording the longest uniform run and the sample index where it
            // starts.
            val halfH = (totalH + 2) / 2
            val columnRuns = Array(image.width) { x ->
                var bestLen = 0
                var bestStart = 0
                var runLen = 0
                var runStart = 0
                for (y2 in 0 until halfH) {
                    val y = startY + y2 * 2
                    if (abs(image.get(x, y) - medianVal) <= 28f) {
                        runLen = 0
                        continue
                    }
                    if (y <= startY || abs(image.get(x, y) - image.get(x, y - 1)) >= 10) {
                        runLen = 0
                        continue
                    }
                    if (runLen == 0) runStart = y2
                    runLen++
                    if (runLen > bestLen) {
                        bestLen = runLen
                        bestStart = runStart
                    }
                }
                bestLen to bestStart
            }
            // A column is a vertical rule when its run covers at least 30% of the height between
            // the outer horizontal rules.
            val columnMask = BooleanArray(image.width) { x -> columnRuns[x].first * 2 >= totalH * 0.3 }
            val columnCenters = findCenters(columnMask)
            if (columnCenters.size >= 2) {
                // onsetRow and breakRow come from the recorded run starts and lengths of the
                // vertical rules, both in samples of two pixels; only horizontal rules within 6
                // pixels of that range become row bounds.
                val onsetRow = startY + columnCenters.minOf { columnRuns[it].second * 2 }
                val breakRow = startY + columnCenters.maxOf { (columnRuns[it].second + columnRuns[it].first) * 2 }

                val usable = rowCenters.filter { it <= breakRow + 6 && it >= onsetRow - 6 }
                if (usable.size >= 2) {
                    // When the last vertical rule is more than 20 pixels from the right edge, the
                    // image's last column is added as a closing column bound.
                    val colBounds = if (columnCenters.last() < image.width - 20) columnCenters.plus(image.width - 1) else columnCenters
                    LineLayoutInfo(ArrayList(usable), ArrayList(colBounds), medianVal)
                } else null
            } else null
        } else null
        // Each block is stored with a vertical position so tables and text blocks can be put into
        // order at the end.
        val blocks = ArrayList<ScaleInfo>()

        val textLines = if (layout != null) {
            val startY = layout.rowBounds.first()
            // A grid whose last rule is within 300 pixels of the page bottom gets image.height as
            // an extra bound before assignToGrid reads it, so everything below the last rule forms
            // a final row.
            val tableLines = if (layout.rowBounds.last() > image.height - 300) {
                layout.rowBounds.add(image.height)
                // Lines are assigned by their vertical centre, the mean of top and bottom.
                sortedLines.filterTo(ArrayList()) { (it.top + it.bottom) / 2 > startY }
            } else {
                val endY = layout.rowBounds.last()
                sortedLines.filterTo(ArrayList()) { (it.top + it.bottom) / 2 > startY && (it.top + it.bottom) / 2 < endY }
            }
            val rows2D = assignToGrid(layout, image, tableLines)
            if (rows2D != null) {
                blocks.add(ScaleInfo(startY.toFloat(), TableBlock(rows2D)))
                // Lines placed in a table are removed from the text flow; if no grid text came
                // out, every line stays.
                sortedLines.filter { it !in tableLines }
            } else {
                sortedLines
            }
        } else {
            sortedLines
        }

        for (line in textLines) {
            val pad = 6f
            // The sampled area spans the line's horizontal extent plus 6 pixels each side, clipped
            // to the image.
            val bgLeft = max(0, (line.left - pad).toInt())
            val bgRight = min(image.width, (line.right + pad).toInt())
            // The rows 2 above the top, 2 below the bottom, 1 inside the top and 1 inside the
            // bottom are sampled, and any row outside the image is dropped.
            val bgRows = intArrayOf(
                (line.top).toInt() - 2,
                (line.bottom).toInt() + 2,
                (line.top).toInt() + 1,
                (line.bottom).toInt() - 1
            ).filter { it >= 0 && it < image.height }
            val lightness = if (bgRows.isNotEmpty() && bgRight > bgLeft) {
                // rows at and just outside the line's top and bottom edges,
                // across the line's padded horizontal extent
                average(bgRows.flatMap { y ->
                    List(bgRight - bgLeft) { x -> image.get(bgLeft + x, y).toFloat() }
                })
            } else 0f
            // The shaded flag is set when those rows average at least 4 levels away from the page
            // background, as on a shaded band.
            line.shaded = abs(lightness - bgColor) >= 4.0f
            // The bulleted flag is set when the first word starts with a bullet marker or a small
            // solid mark sits just left of the line.
            line.bulleted = BULLET_PATTERN.containsMatchIn(line.words[0].text) || hasBulletMark(image, line.left, line.top, line.bottom, line.height)
        }

        // Only neighbours whose character widths differ by less than 12% are used to measure
        // normal line spacing.
        val similarPairs = ArrayList<Int>()
        for (i in 0 until textLines.size - 1) {
            if (abs(textLines[i + 1].charWidth - textLines[i].charWidth) < textLines[i].charWidth * 0.12f) {
                similarPairs.add(i)
            }
        }
        val gaps = ArrayList<Float>()
        for (i in similarPairs) {
            // Each entry is the vertical gap from one line's bottom to the next line's top: bottom
            // 120 and next top 135 give 15.
            gaps.add(textLines[i + 1].top - textLines[i].bottom)
        }
        // The typical line gap, falling back to the weighted average character width when no
        // pair qualifies.
        val lineGap = if (gaps.isEmpty()) pageCharWidth else average(gaps)

        val paragraphs = ArrayList<ArrayList<WordLine>>()
        var current = ArrayList<WordLine>()
        // A line starts a new group when the gap above it exceeds max(1.8 gaps, half its height
        // plus a gap), when character widths differ by over 1.22 times without both lines being
        // shaded or either being under 6 characters, when its shaded flag differs, when it is
        // bulleted without both being shaded, or when it shifts left by more than its height unless
        // it stays centred, is shaded or is indented under a bulleted first line.
        for (ln in textLines) {
            val last = current.lastOrNull()
            val sameParagraph = last == null || (
                !(ln.top - last.bottom > max(lineGap * 1.8f, ln.height * 0.5f + lineGap))
                && (!(max(ln.charWidth, last.charWidth) / min(ln.charWidth, last.charWidth) > 1.22f)
                    || (ln.shaded && last.shaded)
                    || min(ln.toText(false).length, last.toText(false).length) < 6)
                && ln.shaded == last.shaded
                && (!ln.bulleted || (last.shaded && ln.shaded))
                && (
                  !(abs(ln.left - last.left) > ln.height)
                  || (current[0].bulleted && ln.left > current[0].left)
                  || ln.shaded
                  || !(abs(ln.left + ln.right - (last.left + last.right)) >= 2 * ln.height)
                ))
            if (!sameParagraph) {
                paragraphs.add(current)
                current = ArrayList()
            }
            current.add(ln)
        }
        if (current.isNotEmpty()) paragraphs.add(current)


        for (block in paragraphs) {
            // rightEdge is the widest right edge among all lines starting near or left of this
            // block's left edge, so a short last line leaves room and is not joined to the next.
            val leftEdge = block.minOf { it.left }
            val rightEdge = textLines.filter {
                abs(it.left - leftEdge) < block[0].height * 1.5f || it.left < leftEdge
            }.maxOf { it.right }

            val blockCharWidth = average(block.map { it.charWidth })
            // Code texts use toText(true), unlike the toText(false) used for prose.
            val codeTexts = block.map { it.toText(true) }
            var codeLike = 0
            for (text in codeTexts) {
                if (PROMPT_PATTERN.containsMatchIn(text) || CODE_PATTERN.containsMatchIn(text)) codeLike++
            }

            val substantial = block.filter { it.toText(false).length >= 6 }
            val widths = substantial.map { it.charWidth }
            // Pitch is uniform when the standard deviation of character widths over lines of 6 or
            // more characters is under 6% of their mean: widths 10 and 10.4 give 0.2/10.2 ≈ 0.02.
            val uniformPitch = if (widths.size >= 2) {
                val mean = widths.average()
                val variance = widths.sumOf { (it - mean) * (it - mean) } / widths.size
                sqrt(variance) / widths.average() < 0.06
            } else false

            // A shaded block where at least 40% of lines look like code becomes a code block, with
            // indentation rebuilt from each line's offset; an offset of 30 pixels at width 10
            // gives 3 spaces.
            val blockType: Block = if (block[0].shaded && codeLike >= block.size * 0.4) {
                val charWidths = ArrayList<Float>()
                for (b in block) charWidths.add(b.charWidth)
                val avgCharWidth = average(charWidths)
                CodeBlock(block.indices.joinToString("\n") { i ->
                    // indent by the line's offset from the block's left edge, in average character widths
                    val indent = if (avgCharWidth > 0f) ((block[i].left - leftEdge) / avgCharWidth).toInt().coerceAtLeast(0) else 0
                    " ".repeat(indent) + codeTexts[i]
                })
            } else if (blockCharWidth >= pageCharWidth * 1.22f && block.size <= 3) {
                // With an average width of 10, a block width of 17 or more gives level 1, 14 or
                // more level 2 and 12.2 or more level 3.
                val level = when {
                    blockCharWidth >= pageCharWidth * 1.7f -> 1
                    blockCharWidth >= pageCharWidth * 1.4f -> 2
                    else -> 3
                }
                val headingRuns = ArrayList<TextRun>()
                headingRuns.add(TextRun(block.joinToString(" ") { it.toText(false) }))
                HeadingBlock(headingRuns, level)
            } else if (block[0].bulleted) {
                var runs = mergeWrappedLines(block, rightEdge)
                // A numeric marker such as "1." is kept; any other bullet is shown as "-", and the
                // matched prefix with its spaces is dropped.
                val bulletMatch = BULLET_PATTERN.find(runs.concatLines())
                var marker = "-"
                if (bulletMatch != null) {
                    if (bulletMatch.groupValues[1][0].isDigit()) marker = bulletMatch.groupValues[1]
                    runs = dropLeadingChars(runs, bulletMatch.range.last + 1)
                }
                ListItemBlock(marker, TextUtils2.mergeSegments(runs), false)
            } else if (block[0].shaded && !uniformPitch) {
                // Shaded lines without a uniform character pitch become a quote.
                val runs = mergeWrappedLines(block, rightEdge)
                QuoteBlock(TextUtils2.mergeSegments(runs))
            } else {
                val runs = mergeWrappedLines(block, rightEdge)
                ParagraphBlock(TextUtils2.mergeSegments(runs), false)
            }
            // The block is stored with its first line's top edge.
            blocks.add(ScaleInfo(block[0].top, blockType))
        }

        val out = ArrayList<Block>()
        // Tables and text blocks go into one list and are ordered together before the blocks are
        // unwrapped.
        blocks.sortedWith(ItemComparator(0)).forEach { out.add(it.block) }
        return out
    }
}
