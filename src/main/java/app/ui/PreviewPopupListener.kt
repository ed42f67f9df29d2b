/*
 * On click, builds a popup card next to an anchor view with a title, a message and a looping
 * animated image decoded from a raw resource. The image is sized from the popup width and the free
 * space. The popup is placed above or below the anchor, and any popup the same root view still
 * shows is dismissed first. Layout and scroll listeners on the anchor feed a position updater, and
 * the dismiss listener receives both listeners.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.view.ViewTreeObserver
import androidx.core.view.OneShotPreDrawListener
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import eu.belnevik.circletoshare.AnchoredCard
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import java.nio.ByteBuffer
import kotlin.math.roundToInt

class PreviewPopupListener(val activity: MainActivity, val anchor: View, val textRes: Int, val imageRes: Int, val messageRes: Int) : View.OnClickListener {
    @Suppress("DEPRECATION")
    override fun onClick(v: View) {
        val card = AnchoredCard(this.activity, this.anchor)
        val v2 = activity.layoutInflater.inflate(R.layout.popup_hover, null)
        v2.findViewById<TextView>(R.id.hover_title).setText(this.textRes)
        v2.findViewById<TextView>(R.id.hover_message).setText(this.messageRes)
        val iv = v2.findViewById<ImageView>(R.id.hover_image)
        val bytes = this.activity.resources.openRawResource(this.imageRes).use { it.readBytes() }
        val drawable = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
        val imgD = ImageDecoder.decodeDrawable(drawable) as AnimatedImageDrawable
        // A repeat count of -1 makes the animation loop forever.
        imgD.setRepeatCount(-1);
        iv.setImageDrawable(imgD)
        iv.setOnClickListener { imgD.start() }

         // Measuring with the image gone gives the height of everything else. Adding the image's
         // top margin gives the chrome height the image must leave free.
         iv.visibility = View.GONE
        val popupW = card.popupWidth
        val specW = View.MeasureSpec.makeMeasureSpec(popupW, View.MeasureSpec.EXACTLY)
        v2.measure(specW, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val chromeH = v2.measuredHeight + (iv.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        iv.visibility = View.VISIBLE

        // The height fits the content width at the image's aspect ratio, is capped by the space
        // left after the chrome, and is then raised to at least 160dp. Example: a 920px content
        // width and a 400x300 image give 690px; a 1500px maxSpace with 400px of chrome caps at
        // 1100px, so 690px stays and the width becomes 920px.
        val aspect = imgD.getIntrinsicWidth().toFloat() / imgD.getIntrinsicHeight()
        val hPad = v2.paddingLeft + v2.paddingRight
        val contentW = popupW - hPad
        val targetH = kotlin.math.min(contentW / aspect, (card.maxSpace - chromeH).toFloat())
        val finalH = ScrollshotUtils.dpToPx(this.activity, 160.0f).let { if (targetH < it) it else targetH }

        val lp = iv.layoutParams
        lp.width = (aspect * finalH).roundToInt()
        lp.height = finalH.roundToInt()
        iv.layoutParams = lp as ViewGroup.LayoutParams

        val playAnim = { imgD.stop() }

        val anch = card.anchor
        val root = anch.rootView
        // The root's tag holds the popup shown last, so a second click replaces it instead of
        // stacking another.
        val tOld = root.getTag(R.id.sth_fadein)
        val oldPopup = tOld as? PopupWindow
        oldPopup?.dismiss()

        // Measured again with the image at its final size, to get the full height used for
        // placement.
        v2.measure(specW, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val placeMeasuredH = v2.measuredHeight
        val placeArea = card.visibleFrame
        // When no position is picked, the popup goes below the anchor if there is at least as much
        // room there; otherwise its bottom edge meets the anchor's top.
        val topY = AnchoredCard.pickVerticalPosition(card, placeMeasuredH, placeArea.top, placeArea.bottom) 
            ?: if (card.spaceBelow >= card.spaceAbove) {
                card.anchorLocation[1] + anch.height
            } else {
                card.anchorLocation[1] - placeMeasuredH
            }
        // -2 is WRAP_CONTENT height; true makes the popup focusable.
        val d = PopupWindow(v2, popupW, -2, true)
        val cardActivity = card.activity
        val elev = ScrollshotUtils.dpToPx(cardActivity, 6.0f);
        val mtf = MaterialShapeDrawable.createWithElevationOverlay(cardActivity, elev)
        val cs = ScrollshotUtils.dpToPx(cardActivity, 16.0f)
        val sam = ShapeAppearanceModel.builder().setAllCornerSizes(cs).build()
        mtf.setShapeAppearanceModel(sam)
        mtf.fillColor = ColorStateList.valueOf(MaterialColors.getColor(anch, R.attr.sthCardBg))
        d.setBackgroundDrawable(mtf)
        d.setElevation(elev)
        d.setAnimationStyle(android.R.style.Animation_Dialog)
        val anchorLoc = IntArray(2)
        val pfc = PopupPositionUpdater(card, anchorLoc, d, placeMeasuredH)
        val gl = LayoutListener(pfc)
        val lis2 = ViewTreeObserver.OnScrollChangedListener { pfc.invoke() }
        anch.viewTreeObserver.addOnGlobalLayoutListener(gl)
        anch.viewTreeObserver.addOnScrollChangedListener(lis2)
        val d2 = d 
        d2.setOnDismissListener(PopupDismissListener(playAnim, card, root, d, gl, lis2))
        card.popupWindow = d2
        root.setTag(R.id.sth_fadein, d2)
        cardActivity.lifecycle.addObserver(card)
        // TOP or LEFT gravity makes both offsets count from the window's top-left corner.
        d2.showAtLocation(anch, Gravity.TOP or Gravity.LEFT, AnchoredCard.computeHorizontalOffset(card), topY)

        OneShotPreDrawListener.add(iv) { if (d2.isShowing) imgD.start() }
    }
}
