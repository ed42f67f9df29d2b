/*
 * Lays out a row of pill buttons and, on each measure pass, picks one of three layouts for the
 * available width: every button full size, the secondary buttons collapsed, or every button
 * collapsed. If none of these fits, it stacks the buttons vertically. measureContentWidth and
 * measureButtonWidth predict widths from the stored label variants and paddings, so the choice is
 * made before the real measure runs. After the parent LinearLayout measures, the visible extra
 * buttons are widened to match the widest of them. The label map and button sets must be filled
 * through addButton and addExtraButtons before measuring.
 */
package app.crop

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import app.ui.ScrollshotUtils.dpToPxInt as viewDpToPxInt
import kotlin.math.ceil

/**
 * Строка пилюльных кнопок для панели crop-режима.
 *
 * Содержит [PillButton]-элементы в горизонтальном [LinearLayout].
 * Умеет адаптировать размеры кнопок под переданную ширину и переключаться
 * на вертикальную компоновку, когда ширина не вмещает всё.
 *
 * @param context Контекст.
 */
class PillButtonRow(context: Context) : LinearLayout(context) {

    /** Сохраненные варианты подписей для каждой кнопки, чтобы корректно считать её ширину. */
    val labelsByButton = HashMap<PillButton, List<String>>()

    /** Кнопки, ширина которых не учитывается, пока они не свёрнуты. */
    val hiddenButtons = HashSet<PillButton>()

    /** Кнопки, сворачиваемые во вторичном режиме (если полный не вмещается). */
    val secondaryButtons = HashSet<PillButton>()

    /** Кнопки, которые нужно выровнять по ширине самой широкой из них. */
    val extraButtons = HashSet<PillButton>()

    /**
     * Holds the current stacking mode. onMeasure flips it and reorders the children when the width
     * check changes; relayoutChildren reads it to choose the child sizes.
     */
    var vertical = false

    /**
     * Baseline alignment is turned off, so buttons of different heights are not shifted to line up
     * their text.
     */
    init {
        orientation = HORIZONTAL
        gravity = Gravity.LEFT
        isBaselineAligned = false
    }

    /**
     * Добавляет кнопку с вариантами подписи.
     *
     * @param button     Кнопка для добавления.
     * @param labels     Варианты подписи; ширина кнопки считается по самой широкой.
     * @param countWidth false — не учитывать кнопку при расчёте ширины, пока она не свёрнута.
     * @param secondary  true — сворачивать кнопку во вторичном режиме.
     */
    fun addButton(button: PillButton, labels: Array<String>, countWidth: Boolean = true, secondary: Boolean = false) {
        // Every label variant is kept so that measureButtonWidth can reserve room for the widest
        // one. A repeated call for the same button replaces its labels but does not remove it from
        // hiddenButtons or secondaryButtons.
        labelsByButton[button] = labels.toList()

        if (!countWidth) hiddenButtons.add(button)
        if (secondary) secondaryButtons.add(button)
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        relayoutChildren()
    }

    /**
     * Пересчитывает layout-параметры всех дочерних кнопок.
     */
    fun relayoutChildren() {
        // The 6dp start and end margins must stay equal to the viewDpToPxInt(6) * 2 added per
        // button in measureContentWidth and onMeasure, or the fit checks will disagree with the
        // real layout. In vertical mode the first button gets no top gap and each later one gets
        // 8dp.
        for (i in 0 until childCount) {
            val button = getChildAt(i)
            val params = button.layoutParams as LayoutParams
            params.width = if (vertical) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            params.height = if (vertical) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
            params.marginStart = viewDpToPxInt(6)
            params.marginEnd = viewDpToPxInt(6)
            params.topMargin = if (vertical && i > 0) viewDpToPxInt(8) else 0
        }
        requestLayout()
    }

    // ── Текущие кнопки ──

    fun getButtons(): List<PillButton> = (0 until childCount).map { getChildAt(it) as PillButton }

    /** Добавляет кнопки для выравнивания ширины. */
    fun addExtraButtons(buttons: Array<PillButton?>) {
        extraButtons.addAll(buttons.filterNotNull())
        requestLayout()  // пересчитать размеры кнопок после выравнивания
    }

    // ── Адаптация кнопок под ширину ──

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With UNSPECIFIED there is no width to fit into, so the collapse states and orientation
        // are left as they were.
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec)

            // The checks run in order. The full layout is tried first; the secondary-collapsed
            // layout is tried only if the full one fails and secondary buttons exist. The last
            // fallback is every visible button at its collapsed padding plus margins.
            val fullFits = measureContentWidth(emptySet()) <= availableWidth
            val secondaryFits = !fullFits && secondaryButtons.isNotEmpty() &&
                measureContentWidth(secondaryButtons) <= availableWidth
            val canShow = fullFits || secondaryFits ||
                !fullFits && run {
                val totalNeeded = paddingLeft + paddingRight +
                    getButtons().filter { it.visibility != GONE }
                        .sumOf { btn -> btn.paddingFor(true) + viewDpToPxInt(6) * 2 }
                totalNeeded <= availableWidth
            }

            // Если не вмещаются даже свёрнутые кнопки — вертикальная компоновка
            val vertical = !canShow
            // Определяем collapsed-набор из вычисленных режимов
            for (btn in getButtons()) {
                // Example with secondary buttons A and B and a plain button C: if only the
                // secondary layout fits, A and B collapse and C stays full. If only the
                // all-collapsed layout fits, all three collapse. If nothing fits, canShow is
                // false, nothing collapses, and the row goes vertical.
                val collapsed = when {
                    secondaryFits -> secondaryButtons.contains(btn)
                    fullFits -> false
                    else -> canShow
                }
                btn.setCollapsed(collapsed)
            }

            val newVertical = vertical
            if (this.vertical != newVertical) {
                this.vertical = newVertical
                orientation = if (newVertical) VERTICAL else HORIZONTAL

                // Moving each child from the second-to-last down to the first to the end reverses
                // the order. For example, [A,B,C,D] becomes [D,C,B,A]. Each switch of orientation
                // reverses the order again.
                for (i in childCount - 2 downTo 0) {
                    bringChildToFront(getChildAt(i))
                }

                relayoutChildren()
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Выравниваем ширину extraButtons: приводим к максимальной через measure
        if (!vertical) {
            // Equalising needs at least two visible extras. If they measure 80px and 100px, the
            // 80px one is measured again at exactly 100px, and the row's measured width grows by
            // the 20px added. This only happens in horizontal mode, where the widths sit side by
            // side.
            val visibleExtras = extraButtons.filter { it.visibility != GONE }
            if (visibleExtras.size >= 2) {
                val maxWidth = visibleExtras.maxOf { it.measuredWidth }
                var extraPx = 0
                for (extra in visibleExtras) {
                    if (extra.measuredWidth != maxWidth) {
                        extraPx += maxWidth - extra.measuredWidth
                        extra.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(extra.measuredHeight, MeasureSpec.EXACTLY))
                    }
                }
                if (extraPx > 0) {
                    setMeasuredDimension(measuredWidth + extraPx, measuredHeight)
                }
            }
        }
    }

    /**
     * The result is padding plus, for each button, its predicted width and 12dp of margins. A
     * button in collapsedSet counts only its collapsed padding, and not at all if GONE. A hidden
     * or GONE button that is not collapsed counts nothing. A visible extra counts as the widest
     * visible, non-hidden extra.
     */
    fun measureContentWidth(collapsedSet: Set<PillButton>): Int {
        var width = paddingLeft + paddingRight

        // Ширина extra-кнопок = максимум из всех видимых (по не-collapsed мере)
        val extraMax = extraButtons
            .filter { it.visibility != GONE && it !in hiddenButtons }
            .maxOfOrNull { measureButtonWidth(it) } ?: 0

        for (btn in getButtons()) {
            if (btn in collapsedSet) {
                if (btn.visibility != GONE) {
                    width += btn.paddingFor(true) + viewDpToPxInt(6) * 2
                }
                continue
            }
            if (btn in hiddenButtons || btn.visibility == GONE) continue
            val w = if (btn in extraButtons) extraMax else measureButtonWidth(btn)
            width += w + viewDpToPxInt(6) * 2
        }
        return width
    }

    /**
     * The current label is added to the stored variants. For example, text widths of 40.2px and
     * 55.7px give 56px plus the non-collapsed padding.
     */
    fun measureButtonWidth(button: PillButton): Int {
        // Ширина по самой широкой из сохранённых подписей и текущей подписи кнопки
        val labels = (labelsByButton[button] ?: emptyList()) + button.label.toString()
        val maxTextWidth = labels.maxOf { button.paint.measureText(it) }
        return ceil(maxTextWidth).toInt() + button.paddingFor(false)
    }
}
