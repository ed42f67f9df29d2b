/*
 * Checks LineLayout.detectBlocks, which turns recognised OCR lines plus a grey-level page grid
 * into typed blocks, and checks the copy action that writes those blocks out as text. The first
 * test builds a tall heading, a two-line paragraph, three dash items and two lines over a grey
 * box, expects the block kinds in order, and compares the clipboard with markdown switched off.
 * The second test draws ruled lines into the grid and expects the text between the rules to come
 * out as one table.
 */
package app.ocr

import android.content.ClipboardManager
import app.crop.CropView2
import app.ui.ActionDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LineLayoutTest {
    // White page with a grey box behind the code lines (rows 420 to 500).
    private val page = IntGrid(1000, 1400, IntArray(1000 * 1400) { i -> if (i / 1000 in 420 until 500 && i % 1000 in 30 until 700) 225 else 255 })

    /** One recognised line of [text] with letters [size] px tall and about half as wide. */
    private fun line(x: Float, y: Float, size: Float, text: String) =
        OcrLine(x, y, x + text.length * size * 0.5f, y + size, text, 0.9f)

    @Test
    fun linesBecomeBlocksAndCopyAsText() {
        val lines = listOf(
            line(40f, 40f, 64f, "Shopping"),
            line(40f, 160f, 24f, "We need a few things for the weekend trip to the lake"),
            line(40f, 190f, 24f, "house, so please pick them up on the way home today."),
            line(40f, 280f, 24f, "- bread and butter"),
            line(40f, 310f, 24f, "- apples"),
            line(40f, 340f, 24f, "- coffee beans"),
            line(40f, 430f, 24f, "print(total());"),
            line(40f, 460f, 24f, "exit(0);"),
        )
        val blocks = LineLayout.detectBlocks(lines, page)
        // Six blocks come out of eight lines: the two paragraph lines merge into one block and so
        // do the two code lines, while each dash line becomes its own list item.
        assertEquals(listOf(HeadingBlock::class, ParagraphBlock::class, ListItemBlock::class, ListItemBlock::class,
            ListItemBlock::class, CodeBlock::class), blocks.map { it::class })
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the dispatcher already sees markdown turned off.
        app.getSharedPreferences("cts", 0).edit().putBoolean("copy_text_markdown", false).commit()
        ActionDispatcher(CropView2(app), 2, null)(blocks)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Paragraph lines are joined with a space, dashes become bullets, and the code lines keep
        // their own line breaks. Blocks are separated by a blank line, except between list items.
        assertEquals("Shopping\n\nWe need a few things for the weekend trip to the lake house, so please pick them up " +
            "on the way home today.\n\n• bread and butter\n• apples\n• coffee beans\n\nprint(total());\nexit(0);\n",
            clip.getItemAt(0).text.toString())
    }

    @Test
    fun tableRowsReachTheEndOfItsVerticalRules() {
        // A rule under the title at row 100, then a table with rules at rows 400, 600, 800 and 1000
        // and vertical rules at columns 100, 500 and 900 that begin at row 400.
        val rules = IntGrid(1000, 1400, IntArray(1000 * 1400) { i ->
            val x = i % 1000
            val y = i / 1000
            // Grey value 120 marks rule pixels. Row 100 is the title's underline, and rows 400 to
            // 1000 bound three table rows across columns 100 to 900.
            val across = (y == 100 && x in 50..950) || (y in intArrayOf(400, 600, 800, 1000) && x in 100..900)
            // The vertical rules run only from row 400 to 1000, the height of the table.
            if (across || (x in intArrayOf(100, 500, 900) && y in 400..1000)) 120 else 255
        })
        // Each cell sits between two horizontal rules and two vertical ones: Name at (150, 480)
        // lies between rows 400 and 600 and columns 100 and 500.
        val lines = listOf(
            line(40f, 40f, 40f, "Fruit"),
            line(150f, 480f, 24f, "Name"), line(550f, 480f, 24f, "Qty"),
            line(150f, 680f, 24f, "apples"), line(550f, 680f, 24f, "3"),
            line(150f, 880f, 24f, "pears"), line(550f, 880f, 24f, "5"),
        )
        val table = LineLayout.detectBlocks(lines, rules).filterIsInstance<TableBlock>().single()
        // Rows come out top to bottom and cells left to right. The title is not part of the table,
        // and the last row, between rules 800 and 1000, still counts.
        assertEquals(listOf(listOf("Name", "Qty"), listOf("apples", "3"), listOf("pears", "5")), table.rows)
    }
}
