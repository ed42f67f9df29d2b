package eu.belnevik.circletoshare.capture

import android.graphics.Rect
import app.crop.SnapBounds
import app.ocr.ResultHolder

/**
 * Metadata for a capture: an optional [snap], the attached [areas], optional [text] and the
 * [app] name.
 */
internal data class CaptureInfo(
    val snap: SnapBounds? = null,
    val areas: List<Rect> = emptyList(),
    val text: ResultHolder? = null,
    val app: String? = null,
)
