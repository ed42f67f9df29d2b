/*
 * A TextView pill that can collapse to icon only. setCollapsed blanks the shown text while a
 * private field keeps the label. updateLayout then moves that label into the accessibility
 * description and tooltip and uses tighter padding. onDraw centres the start drawable over the
 * text, and paddingFor predicts horizontal padding for the other state before switching.
 */
package app.crop

import android.content.Context
import android.graphics.Canvas
import android.widget.TextView
import app.ui.ScrollshotUtils.dpToPxInt
import kotlin.math.ceil

class PillButton(context: Context) : TextView(context) {
    /**
     * Holds the real label even while the displayed text is blank because the button is collapsed.
     */
    var label: CharSequence = ""
    var fallbackLabel: String? = null
    var compact = false
    private var collapsed = false
    var refreshOnSet = false

    override fun onDraw(canvas: Canvas) {
        val drawable = compoundDrawablesRelative[0]
        if (drawable != null) {
            val available = width - compoundPaddingLeft - compoundPaddingRight
            val textWidth = ceil(paint.measureText(getText().toString())).toInt()
            // Example: 200 px available and 120 px of text give left = 40. Text wider than the
            // space gives 0, and RTL negates the offset.
            var left = (available - textWidth.coerceAtMost(available)) / 2
            if (layoutDirection == LAYOUT_DIRECTION_RTL) left = -left
            val width = drawable.bounds.width()
            if (drawable.bounds.left != left) drawable.setBounds(left, 0, width + left, drawable.bounds.height())
        }
        super.onDraw(canvas)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        this.label = text ?: ""
        // Only a non-empty label is blanked; an empty one passes through unchanged.
        val visibleText = if (collapsed && label.isNotEmpty()) "" else text
        super.setText(visibleText, type)
        if (refreshOnSet) updateLayout()
    }

    fun updateLayout() {
        // Empty text uses fallbackLabel and collapsed text uses the hidden label. Visible text
        // needs neither, so the description becomes null.
        val description = when {
            label.isEmpty() -> fallbackLabel
            collapsed -> label
            else -> null
        }
        contentDescription = description
        tooltipText = description
        compact = collapsed || label.isEmpty()
        compoundDrawablePadding = if (compact) 0 else dpToPxInt(8)
        val start = if (compact) dpToPxInt(14) else dpToPxInt(18)
        val end = if (compact) dpToPxInt(14) else dpToPxInt(24)
        // Padding is applied only when it differs, so repeated calls in the same state leave it
        // alone.
        if (paddingStart != start || paddingEnd != end || paddingTop != dpToPxInt(13)) {
            setPaddingRelative(start, dpToPxInt(13), end, dpToPxInt(13))
        }
    }

    /**
     * If value equals the current state, the current compound padding is returned. Otherwise the
     * expanded 18 + 24 dp is swapped for 2 × 14 dp, plus the 8 dp drawable gap when one is
     * present. Example at density 1 collapsing with a drawable: width − 50 + 28.
     */
    fun paddingFor(value: Boolean): Int {
        val currentPadding = compoundPaddingLeft + compoundPaddingRight
        if (value == compact) return currentPadding
        val drawablePadding = if (currentPadding > paddingLeft + paddingRight) dpToPxInt(8) else 0
        val expandedPadding = dpToPxInt(24) + dpToPxInt(18) + drawablePadding
        val compactPadding = dpToPxInt(14) * 2
        return if (value) {
            currentPadding - expandedPadding + compactPadding
        } else {
            currentPadding - compactPadding + expandedPadding
        }
    }

    fun setCollapsed(value: Boolean) {
        // With an empty label only the flag changes; there is no text to hide or restore.
        if (collapsed == value) return
        collapsed = value
        if (label.isEmpty()) return
        val target = if (value) "" else label
        if (getText().toString() != target.toString()) super.setText(target, TextView.BufferType.NORMAL)
        updateLayout()
    }
}
