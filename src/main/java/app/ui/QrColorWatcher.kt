/*
 * Updates a color preview from a text field by using only afterTextChanged. Each edit is passed to
 * saveQrColor. When that returns non-null, the preview becomes an oval filled with the color read
 * back from preferences, not the raw input. While the activity's suppressQrPreview flag is set,
 * edits are neither saved nor previewed.
 */
package app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import eu.belnevik.circletoshare.MainActivity

/**
 * Redraws the QR color preview circle when the hex input changes to an
 * accepted value. The circle shows the color stored under "qr_color",
 * falling back to #FFCA28.
 */
class QrColorWatcher(
    val activity: MainActivity,
    val preview: View,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        if (activity.updatingQrColor) return
        val valid = ScrollshotUtils.saveQrColor(activity, s.toString())
        // A null result leaves the current preview background in place.
        if (valid != null) {
            val circle =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    val parsed =
                        try {
                            // Color.parseColor throws IllegalArgumentException for an unparseable
                            // stored string. The catch then uses the fallback, and a null stored
                            // string falls back before parsing.
                            Color.parseColor(ScrollshotUtils.getPrefs(activity).getString("qr_color", "#FFCA28") ?: "#FFCA28")
                        } catch (e: IllegalArgumentException) {
                            Color.parseColor("#FFCA28")
                        }
                    setColor(parsed)
                }
            preview.background = circle
        }
    }
}
