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

class PreviewPopupListener(val activity: MainActivity, val anchor: View, val titleRes: Int, val imageRes: Int, val messageRes: Int) : View.OnClickListener {
    @Suppress("DEPRECATION")
    override fun onClick(v: View) {
        val card = AnchoredCard(this.activity, this.anchor)
        val content = activity.layoutInflater.inflate(R.layout.popup_hover, null)
        content.findViewById<TextView>(R.id.hover_title).setText(this.titleRes)
        content.findViewById<TextView>(R.id.hover_message).setText(this.messageRes)
        val imageView = content.findViewById<ImageView>(R.id.hover_image)
        val bytes = this.activity.resources.openRawResource(this.imageRes).use { it.readBytes() }
        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
        val animation = ImageDecoder.decodeDrawable(source) as AnimatedImageDrawable
        animation.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE)
        imageView.setImageDrawable(animation)
        imageView.setOnClickListener { animation.start() }

         // Measuring with the image gone gives the height of everything else. Adding the image's
         // top margin gives the chrome height the image must leave free.
         imageView.visibility = View.GONE
        val popupW = card.popupWidth
        val specW = View.MeasureSpec.makeMeasureSpec(popupW, View.MeasureSpec.EXACTLY)
        content.measure(specW, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val chromeH = content.measuredHeight + (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        imageView.visibility = View.VISIBLE

        // The height fits the content width at the image's aspect ratio, is capped by the space
        // left after the chrome, and is then raised to at least 160dp. Example: a 920px content
        // width and a 400x300 image give 690px; a 1500px maxSpace with 400px of chrome caps at
        // 1100px, so 690px stays and the width becomes 920px.
        val aspect = animation.getIntrinsicWidth().toFloat() / animation.getIntrinsicHeight()
        val hPad = content.paddingLeft + content.paddingRight
        val contentW = popupW - hPad
        val targetH = kotlin.math.min(contentW / aspect, (card.maxSpace - chromeH).toFloat())
        val finalH = ScrollshotUtils.dpToPx(this.activity, 160.0f).let { if (targetH < it) it else targetH }

        val lp = imageView.layoutParams
        lp.width = (aspect * finalH).roundToInt()
        lp.height = finalH.roundToInt()
        imageView.layoutParams = lp

        val stopAnimation = { animation.stop() }

        val root = anchor.rootView
        // The root's tag holds the popup shown last, so a second click replaces it instead of
        // stacking another.
        val oldPopup = root.getTag(R.id.sth_fadein) as? PopupWindow
        oldPopup?.dismiss()

        // Measured again with the image at its final size, to get the full height used for
        // placement.
        content.measure(specW, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val popupH = content.measuredHeight
        val placeArea = card.visibleFrame
        // When no position is picked, the popup goes below the anchor if there is at least as much
        // room there; otherwise its bottom edge meets the anchor's top.
        val topY = AnchoredCard.pickVerticalPosition(card, popupH, placeArea.top, placeArea.bottom) 
            ?: if (card.spaceBelow >= card.spaceAbove) {
                card.anchorLocation[1] + anchor.height
            } else {
                card.anchorLocation[1] - popupH
            }
        // true makes the popup focusable.
        val popup = PopupWindow(content, popupW, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val cardActivity = card.activity
        val elev = ScrollshotUtils.dpToPx(cardActivity, 6.0f);
        val background = MaterialShapeDrawable.createWithElevationOverlay(cardActivity, elev)
        val cornerSize = ScrollshotUtils.dpToPx(cardActivity, 16.0f)
        val shape = ShapeAppearanceModel.builder().setAllCornerSizes(cornerSize).build()
        background.setShapeAppearanceModel(shape)
        background.fillColor = ColorStateList.valueOf(MaterialColors.getColor(anchor, R.attr.sthCardBg))
        popup.setBackgroundDrawable(background)
        popup.setElevation(elev)
        popup.setAnimationStyle(android.R.style.Animation_Dialog)
        val anchorLoc = IntArray(2)
        val updater = PopupPositionUpdater(card, anchorLoc, popup, popupH)
        val layoutListener = LayoutListener(updater)
        val scrollListener = ViewTreeObserver.OnScrollChangedListener { updater.invoke() }
        anchor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        anchor.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        popup.setOnDismissListener(PopupDismissListener(stopAnimation, card, root, popup, layoutListener, scrollListener))
        card.popupWindow = popup
        root.setTag(R.id.sth_fadein, popup)
        cardActivity.lifecycle.addObserver(card)
        // TOP or LEFT gravity makes both offsets count from the window's top-left corner.
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, AnchoredCard.computeHorizontalOffset(card), topY)

        OneShotPreDrawListener.add(imageView) { if (popup.isShowing) animation.start() }
    }
}
