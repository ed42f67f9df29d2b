package app.ocr

data class ListItemBlock(val marker: String, val text: ArrayList<TextRun>, val indent: Boolean) :
    Block() {
    override fun toString() = "ListItem(marker=$marker, text=$text, indent=$indent)"
}
