package app.crop

import android.graphics.RectF
import app.qr.QrCode

/**
 * Данные о QR-подсветке на изображении.
 *
 * Хранит прямоугольник подсветки, сам QR-код и предвычисленный текст чипа.
 *
 * @property rect          Прямоугольник подсветки в координатах изображения.
 * @property code          Распознанный QR-код.
 * @property chipText      Предвычисленный текст чипа.
 * @property chipTextWidth Предвычисленная ширина текста чипа.
 */
data class QrHighlight(
    val rect: RectF,
    val code: QrCode,
    val chipText: String,
    val chipTextWidth: Float
)
