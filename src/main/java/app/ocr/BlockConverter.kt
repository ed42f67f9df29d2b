/*
 * Turns a tree of layout nodes into a flat list of load results, and then into document blocks.
 * convert walks each root through processNode, which picks a handler with classify: headings,
 * paragraphs, list items, tables, preformatted text and plain containers. processChildren gathers
 * runs of clickable inline children into one text block between these. Every step uses root to
 * drop nodes that lie outside the visible area. buildBlocks is a separate pass over the finished
 * list; it assigns heading levels, joins nearby paragraph lines and splits out bullet lines.
 */
package app.ocr

import app.ocr.TextUtils2.concatLines
import app.ocr.TextUtils2.mergeSegments
import app.util.applyStyles
import app.util.dropLeadingChars as dropChars
import app.util.maxOrZero

open class BlockConverter(val root: BoundingBox) {

    companion object {
        /**
         * extractText keeps a text node whose only content is whitespace only when the text is
         * exactly one of these strings.
         */
        val whitespaceChars = setOf(" ", "\n", "\u00A0")
        /**
         * Takes the single digit from a class name such as "heading level 2"; a second digit is
         * not captured.
         */
        val headingLevelPattern = Regex("level (\\d)")
        /**
         * Matches a leading number followed by "." or ")", or one bullet or dash character, with
         * the whitespace around it. For "  12) Foo" the match covers "  12) ", group 1 is "12)",
         * and range.last + 1 is 6.
         */
        val listMarkerPattern = Regex("^\\s*(\\d+[.)]|[•·◦▪‣–-])\\s*")

        val blockTags = setOf(
            "paragraph", "list", "pre", "table", "heading",
            "descriptionList", "definitionlist"
        )
        val paragraphTags = setOf(
            "paragraph", "term", "definition",
            "pushbutton", "button", "caption", "figcaption", "label",
            "staticText", "text leaf", "link"
        )
        val listItemTags = setOf("listitem", "listItem")
        /**
         * classify checks these roles for nested block children, so that a paragraph or list item
         * wrapping blocks is not flattened into one line.
         */
        val paragraphLikeTags = setOf("paragraph", "term", "definition") + listItemTags
        val inlineTextTags = setOf(
            "text leaf", "staticText", "link", "strong", "emphasis", "code", "label"
        )
        /**
         * Clickable children with these roles are merged into the surrounding text run by
         * processChildren instead of being processed as nodes.
         */
        val inlineTags = setOf(
            "strong", "emphasis", "code", "text", "superscript", "subscript",
            "mark", "whitespace", "list item marker", "listMarker", "abbr", "time"
        )
        val tableTags = setOf("table", "grid")
        val cellTags = setOf("cell", "columnheader", "rowheader", "gridcell")

        /**
         * Turns buffered runs into a paragraph. When pending is true and the last block is a
         * paragraph, it appends to that block after a "\n" run; otherwise it adds a new block. It
         * returns a fresh buffer and false, or the unchanged inputs if nothing merged.
         */
        fun flushText(buffer: MutableList<TextRun>, blocks: MutableList<Block>, pending: Boolean): Pair<MutableList<TextRun>, Boolean> {
            val merged = mergeSegments(buffer)
            if (merged.isEmpty()) return Pair(buffer, pending)
            val last = blocks.lastOrNull()
            if (pending && last is ParagraphBlock) {
                blocks[blocks.size - 1] = last.copy(text = ArrayList(last.text + TextRun("\n") + merged))
            } else {
                blocks.add(ParagraphBlock(merged, false))
            }
            return Pair(mutableListOf(), false)
        }

        /**
         * Blank text adds nothing. Text that still holds a newline after trimming becomes a
         * TextLeaf with its untrimmed text, which buildBlocks turns into a code block. Any other
         * text becomes a SuccessResult with its original runs.
         */
        fun addTextBlock(items: List<TextRun>, node: LayoutNode?, results: MutableList<LoadResult>) {
            val joined = items.concatLines()
            if (joined.isBlank()) return
            val trimmed = joined.trim()
            results.add(if (trimmed.contains('\n')) TextLeaf(joined, node) else SuccessResult(items, false, node))
        }

        /**
         * Searches all descendants, not only direct children, for a block role or a heading class.
         */
        fun hasBlockChild(node: LayoutNode): Boolean {
            return node.children.any { child ->
                child.role in blockTags ||
                child.className.startsWith("heading level") ||
                hasBlockChild(child)
            }
        }

        /**
         * Sets the third constructor argument to true. buildBlocks reads it as indented for
         * MarkedList and SuccessResult.
         */
        fun asContinuation(result: LoadResult): LoadResult = when (result) {
            is MarkedList -> MarkedList(result.marker, result.items, true, result.layoutNode)
            is SuccessResult -> SuccessResult(result.items, true, result.layoutNode)
            else -> result
        }

        /**
         * The order of checks matters. Heading tests run first. A paragraph-like node with nested
         * blocks becomes LI or CONTAINER so its children are still visited. NATIVE is chosen only
         * for a non-clickable node with non-blank text and hasText false.
         */
        fun classify(node: LayoutNode): BlockType {
            val role = node.role
            if (node.isHeading) return BlockType.HEADING
            if (role == "heading" || node.className.startsWith("heading level"))
                return BlockType.HEADING
            if (role in paragraphLikeTags && hasBlockChild(node))
                return if (role in listItemTags) BlockType.LI else BlockType.CONTAINER
            if (role in paragraphTags) return BlockType.PARA
            if (role in listItemTags) return BlockType.LI
            if (role == "table" || role == "grid") return BlockType.TABLE
            if (role == "pre") return BlockType.PRE
            if (!node.isClickable && node.text?.isNotBlank() == true && !node.hasText)
                return BlockType.NATIVE
            return BlockType.CONTAINER
        }

        /**
         * Recursive like hasBlockChild, but compares roles case-insensitively against tableTags.
         */
        fun hasTableDescendant(node: LayoutNode): Boolean =
            node.children.any { child ->
                val r = child.role.lowercase()
                r in tableTags || hasTableDescendant(child)
            }

        fun buildBlocks(nodes: MutableList<LoadResult>): MutableList<Block> {
            // Cluster the heights of headings without an explicit level, largest first
            val headingHeights = mutableListOf<Int>()
            // Groups heights into clusters. A height joins a cluster if it lies within max(3,
            // larger height / 12) of a kept height. For 30, 28 and 20, 30 is kept. 28 is within 3
            // of 30 and joins its cluster, and 20 starts a new cluster.
            for (height in nodes.filterIsInstance<CellBlock>().filter { it.level == null && it.height > 0 }
                .map { it.height }.sortedDescending()) {
                if (headingHeights.isEmpty() || !headingHeights.any { kotlin.math.abs(it - height) <= maxOf(3, maxOf(it, height) / 12) })
                    headingHeights.add(height)
            }
            // Reference for the 1.4× heading test; it is the largest positive ParagraphCandidate
            // text size, or zero if there is none.
            val maxTextSize = nodes
                .filterIsInstance<ParagraphCandidate>()
                .map { it.textSize }
                .filter { it > 0f }
                .maxOrZero()

            val blocks = mutableListOf<Block>()
            var prevCandidateParent: LayoutNode? = null
            var prevCandidateBottom = 0
            for (node in nodes) {
                // Any other result between two candidates breaks the chain, so only back-to-back
                // candidates can merge.
                if (node !is ParagraphCandidate) prevCandidateParent = null
                when (node) {
                    is CellBlock -> {
                        val idx = headingHeights.indexOfFirst { kotlin.math.abs(it - node.height) <= maxOf(3, maxOf(it, node.height) / 12) }
                        // An explicit level wins. Otherwise a text size of at least 1.4 × maxTextSize
                        // gives level 1. For example, with maxTextSize 20 a text size of 28
                        // qualifies. Without text size, the height cluster index maps 0 to 2 and
                        // anything from 1 up to 3. The remaining cases fall back to 2.
                        val level = node.level ?: if (node.textSize > 0f && maxTextSize > 0f && node.textSize >= maxTextSize * 1.4) 1
                            else if (node.textSize <= 0f && idx >= 0) (idx + 2).coerceAtMost(3) else 2
                        blocks.add(HeadingBlock(mergeSegments(node.items), level.coerceIn(1, 3)))
                    }
                    is SuccessResult -> mergeSegments(node.items).let {
                        // indented is carried into the block unchanged.
                        if (it.isNotEmpty()) blocks.add(ParagraphBlock(it, node.indented))
                    }
                    is TextLeaf -> blocks.add(CodeBlock(node.text.trimEnd('\n')))
                    is MarkedList -> blocks.add(ListItemBlock(node.marker, mergeSegments(node.items), node.indented))
                    is FallbackResult -> blocks.add(TableBlock(ArrayList(node.items)))
                    is EmptyResult -> blocks.addAll(node.items)
                    is ParagraphCandidate -> {
                        if (node.textSize > 0f && maxTextSize > 0f && node.textSize >= maxTextSize * 1.4) {
                            blocks.add(HeadingBlock(mergeSegments(node.runs), 1))
                            prevCandidateParent = null
                            continue
                        }
                        // Int.MAX_VALUE keeps the first candidate of a chain from merging.
                        val gap = if (prevCandidateParent != null) node.bounds.top - prevCandidateBottom else Int.MAX_VALUE
                        // Close lines of the same parent continue the previous paragraph
                        val merge = prevCandidateParent != null && prevCandidateParent === node.parent &&
                            gap < 0.35 * (if (node.textSize > 0f) node.textSize else 40f) &&
                            blocks.lastOrNull() is ParagraphBlock
                        var current = mutableListOf<TextRun>()
                        var pending = merge
                        // Splits the styled runs at every newline into lines and keeps each run's
                        // style. Empty parts are dropped, but each newline still opens a new line.
                        val lines = mutableListOf<MutableList<TextRun>>(mutableListOf())
                        for (run in node.runs) {
                            run.text.split("\n").forEachIndexed { index, part ->
                                if (index > 0) lines.add(mutableListOf())
                                if (part.isNotEmpty()) lines.last().add(run.copy(text = part))
                            }
                        }
                        for (line in lines) {
                            val text = line.concatLines()
                            // Text gathered so far is flushed first so block order follows the
                            // source. pending is then cleared, so text after the bullet starts a
                            // new paragraph.
                            if (text.startsWith("• ") || text.startsWith("· ")) {
                                flushText(current, blocks, pending).let {
                                    current = it.first
                                    pending = it.second
                                }
                                // Drops the two-character bullet prefix, and every bullet becomes
                                // a "-" item.
                                blocks.add(ListItemBlock("-", mergeSegments(dropChars(line, 2)), false))
                                pending = false
                            } else {
                                // Rejoins consecutive non-bullet lines with a "\n" run inside one
                                // paragraph.
                                if (!current.isEmpty()) current.add(TextRun("\n"))
                                current.addAll(line)
                            }
                        }
                        // The returned buffer is no longer needed because this candidate's lines
                        // are all consumed.
                        flushText(current, blocks, pending)
                        prevCandidateParent = node.parent
                        prevCandidateBottom = node.bounds.bottom
                    }
                }
            }
            return blocks
        }

        /**
         * Stops at nested table or grid nodes so their cells are not counted in the outer table.
         */
        fun collectCells(node: LayoutNode, out: MutableList<LayoutNode>) {
            for (child in node.children) {
                val r = child.role.lowercase()
                when {
                    r in cellTags -> out.add(child)
                    r in tableTags -> {}
                    else -> collectCells(child, out)
                }
            }
        }

        /**
         * Collects the cells of each row and skips rows without cells. Like collectCells, it does
         * not descend into nested tables.
         */
        fun collectRows(node: LayoutNode, out: MutableList<List<LayoutNode>>) {
            for (child in node.children) {
                val r = child.role.lowercase()
                when {
                    r == "row" -> {
                        val cells = mutableListOf<LayoutNode>()
                        collectCells(child, cells)
                        if (cells.isNotEmpty()) out.add(cells)
                    }
                    r in tableTags -> {}
                    else -> collectRows(child, out)
                }
            }
        }
    }

    fun processNode(node: LayoutNode, parent: LayoutNode?, results: MutableList<LoadResult>) {
        val bounds = node.bounds
        // Only childless nodes with non-empty bounds outside root are skipped. A node with
        // children is still processed because parts of its content may lie inside.
        if (!bounds.isEmpty && !bounds.overlaps(root) && node.children.isEmpty()) return
        when (classify(node)) {
            BlockType.HEADING -> {
                mergeSegments(extractText(node)).let { items ->
                    if (items.isNotEmpty()) {
                        // A null level is left for buildBlocks to derive from height and
                        // text size.
                        val level = headingLevelPattern.find(node.className)?.groupValues?.get(1)?.toInt()
                        results.add(CellBlock(items, level, bounds.bottom - bounds.top, node.textSize, node))
                    }
                }
            }
            BlockType.NATIVE -> {
                addTextBlock(extractMarked(node) ?: extractText(node), node, results)
            }
            BlockType.LI -> {
                // Children are gathered in a local list so the first one can supply the marker. A
                // list item with no processed children adds nothing.
                val children = mutableListOf<LoadResult>()
                processChildren(node, children)
                val first = children.firstOrNull()
                if (first != null) {
                    val runs = when (first) {
                        is SuccessResult -> first.items
                        is ParagraphCandidate -> first.runs
                        else -> emptyList()
                    }
                    val marker = listMarkerPattern.find(runs.concatLines())
                    // Only a numeric marker such as "12)" is kept as the prefix; bullets and
                    // dashes become "-".
                    val prefix = if (marker != null && marker.groupValues[1][0].isDigit()) marker.groupValues[1] else "-"
                    val dropped = if (marker != null) dropChars(runs, marker.range.last + 1) else runs
                    // When the first child is text, its runs become the item body and the other
                    // children follow as continuations. Otherwise the item body is empty and every
                    // child is a continuation.
                    if (first is SuccessResult || first is ParagraphCandidate) {
                        results.add(MarkedList(prefix, dropped, false, node))
                        children.drop(1).forEach { results.add(asContinuation(it)) }
                    } else {
                        results.add(MarkedList(prefix, emptyList(), false, node))
                        children.forEach { results.add(asContinuation(it)) }
                    }
                }
            }
            BlockType.PARA -> {
                // Paragraph text is kept only when its bounds pass isMostlyWithin(root, 0.5).
                if (bounds.isMostlyWithin(root, 0.5)) {
                    val text = nodeText(node)
                    if (text != null && !text.isBlank()) {
                        results.add(ParagraphCandidate(
                            applyStyles(text, node.spans),
                            node.textSize, parent, bounds, node
                        ))
                    }
                }
            }
            BlockType.TABLE -> {
                val rows = mutableListOf<List<LayoutNode>>()
                collectRows(node, rows)
                // Cells failing isMostlyWithin(root, 0.3) are dropped, along with rows that become
                // empty.
                val cellItems = rows.map { row -> row.filter { it.bounds.isMostlyWithin(root, 0.3) } }
                    .filter { it.isNotEmpty() }
                val items = if (cellItems.isEmpty()) null else {
                    val cols = mutableListOf<Int>()
                    val cells = mutableListOf<LayoutNode>()
                    cellItems.forEach { row -> cells.addAll(row) }
                    // Clusters left edges into column starts with a step greater than 8. Lefts 0,
                    // 5, 100 and 104 give columns [0, 100].
                    cells.map { it.bounds.left }.sorted().forEach { x ->
                        if (cols.isEmpty() || x - cols.last() > 8) cols.add(x)
                    }
                    val rowY = cellItems.map { row -> row.minOf { it.bounds.top } }
                    // Spanned cells keep their text in the first column and leave the rest empty
                    val occupied = mutableMapOf<Pair<Int, Int>, String>()
                    cellItems.forEachIndexed { rowNum, row ->
                        for (cell in row) {
                            val cb = cell.bounds
                            // The start column is the last column start at or before left + 8.
                            // endCol counts column starts before right - 8. A cell from 0 to 200
                            // over columns [0, 100] gives endCol 2, so it spans both columns.
                            val startCol = cols.indices.last { cols[it] <= cb.left + 8 }
                            val endCol = maxOf(startCol + 1, cols.count { it < cb.right - 8 })
                            // Row spans use the same 8-unit slack against each row's top edge.
                            val endRow = maxOf(rowNum + 1, rowY.count { it < cb.bottom - 8 })
                            val text = mergeSegments(extractText(cell)).concatLines()
                                .ifEmpty { cell.text?.trim() ?: "" }
                            for (col in startCol until endCol) for (r in rowNum until endRow)
                                // putIfAbsent lets the first cell to claim a slot keep it. Spanned
                                // columns get "", while every spanned row of the start column gets
                                // the text.
                                occupied.putIfAbsent(r to col, if (col != startCol) "" else text)
                        }
                    }
                    val result = cellItems.indices.map { r -> cols.indices.map { c -> occupied[r to c] ?: "" } }
                    // Holds the indices of columns that have text in some row; columns empty in
                    // every row are removed from the result.
                    val filledCols = cols.indices.filter { c -> result.any { it[c].isNotEmpty() } }
                    result.map { row -> filledCols.map { c -> row[c] } }
                }
                if (items != null) {
                    val nested = hasTableDescendant(node)
                    // Nested, single-column or mostly sparse tables are flattened
                    val flatten = nested || items[0].size < 2 || items.count { row -> row.isEmpty() || row.count { it.isNotEmpty() } <= 1 } > items.size * 0.45
                    if (flatten) { processTable(node, results); return }
                }
                // A table whose filter left no rows adds no result at all.
                if (items != null) { results.add(FallbackResult(node, items)); return }
            }
            BlockType.PRE -> {
                extractText(node).concatLines().let { if (it.isNotBlank()) results.add(TextLeaf(it, node)) }
            }
            BlockType.CONTAINER -> {
                processChildren(node, results)
            }
        }
    }

    fun processChildren(parent: LayoutNode, results: MutableList<LoadResult>) {
        // Buffers text from clickable inline children. anchor is the first of them with non-blank
        // text, and it becomes the node attached to the text block.
        var text = mutableListOf<TextRun>()
        var anchor: LayoutNode? = null
        for (child in parent.children) {
            val type = classify(child)
            val role = child.role
            if (child.isClickable &&
                ((type == BlockType.PARA && role in inlineTextTags) || role in inlineTags)
            ) {
                var items = extractText(child)
                if (items.isNotEmpty() && anchor == null && !items.concatLines().isBlank())
                    anchor = child
                text.addAll(items)
            } else {
                // Flushing before the non-inline child keeps the buffered text ahead of that
                // child's blocks.
                addTextBlock(text.toList(), anchor, results)
                text.clear()
                anchor = null
                processNode(child, parent, results)
            }
        }
        addTextBlock(text.toList(), anchor, results)
    }

    fun extractText(node: LayoutNode): List<TextRun> {
        val bounds = node.bounds
        // A node outside root contributes no text, even if some of its descendants would overlap
        // root.
        if (!bounds.isEmpty && !bounds.overlaps(root)) return emptyList()
        val children = node.children
        val text = when {
            // With children and hasText set, the text comes only from the children; otherwise it
            // comes from the node's own text.
            children.isNotEmpty() && node.hasText -> children.flatMap { extractText(it) }
            else -> {
                val t = node.text ?: return emptyList()
                // Blank text survives only as a single whitespace entry and skips nodeText. Other
                // text must pass nodeText's visibility check.
                if (!t.isNotBlank() && t !in whitespaceChars) return emptyList()
                val c = if (t.isBlank()) t else nodeText(node) ?: return emptyList()
                // Clickable nodes give one plain run; other nodes get their spans applied.
                if (node.isClickable) listOf(TextRun(c)) else applyStyles(c, node.spans)
            }
        }
        val joined = text.concatLines()
        if (joined.isNotBlank()) {
            when (node.role) {
                "strong" -> return text.map { it.copy(bold = true) }
                "emphasis" -> return text.map { it.copy(italic = true) }
                "code" -> {
                    val trimmed = joined.trim()
                    // Multi-line code is returned unmarked, so only single-line code becomes
                    // inline code.
                    return if (trimmed.contains('\n')) text else text.map { it.copy(code = true) }
                }
            }
        }
        return text
    }

    /**
     * Returns null by default, so NATIVE nodes use extractText unless a subclass supplies runs.
     */
    open fun extractMarked(node: LayoutNode): List<TextRun>? = null

    fun convert(result: SpanList): List<LoadResult> {
        val results = mutableListOf<LoadResult>()
        // Root nodes have no parent, and their results are appended in order.
        for (rootNode in result.roots as List<LayoutNode>) processNode(rootNode, null, results)
        return results
    }

    /**
     * Flattens a table into plain results. Nested tables are processed as nodes of their own. A
     * row without nested tables becomes one SuccessResult with its cells joined by spaces. A row
     * containing a table has its children processed one by one, recursing where a descendant is a
     * table.
     */
    fun processTable(node: LayoutNode, blocks: MutableList<LoadResult>) {
        for (child in node.children) {
            val r = child.role.lowercase()
            when {
                r in tableTags -> processNode(child, node, blocks)
                r == "row" && !hasTableDescendant(child) -> {
                    val joined = child.children.map { mergeSegments(extractText(it)) }
                        .filter { it.isNotEmpty() }
                        .flatMapIndexed { index, runs -> if (index > 0) listOf(TextRun(" ")) + runs else runs }
                    if (joined.isNotEmpty()) blocks.add(SuccessResult(joined, false, child))
                }
                hasTableDescendant(child) -> {
                    for (item in child.children) {
                        val ir = item.role.lowercase()
                        when {
                            ir in tableTags -> processNode(item, child, blocks)
                            hasTableDescendant(item) -> processTable(item, blocks)
                            else -> processNode(item, child, blocks)
                        }
                    }
                }
                else -> processTable(child, blocks)
            }
        }
    }

    open fun nodeText(node: LayoutNode): String? {
        val text = node.text ?: return null
        // Blank text is returned whatever its position. Non-blank text is returned only if the
        // bounds pass isMostlyWithin(root, 0.5), and otherwise the result is null.
        if (text.isBlank() || node.bounds.isMostlyWithin(root, 0.5)) return text
        return null
    }
}
