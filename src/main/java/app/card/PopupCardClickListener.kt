/*
 * Builds a card with a title, a caption and a looping animated image, then shows it in a popup
 * beside the anchor. The card is measured twice: first with the image gone, to find where the
 * image starts, and again after the image is sized, to get the height used for placement. The
 * image height is the smaller of what the card width allows at the image's aspect ratio and what
 * is left of the anchor's vertical space, but never less than 160 dp. The new popup replaces any
 * popup stored on the root view. It is then wired to layout and scroll listeners on the anchor's
 * view tree, which are also passed to its dismiss handler.
 */
package app.card

import android.content.res.ColorStateList
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.RawRes
import app.draw.PreDrawAction
import app.listener.ScrollListener
import eu.belnevik.circletoshare.AnchoredCard
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Inflates a card with a title, a caption and an animated image read from [gifRes], sizes the
 * image to the space the card has, dismisses any popup already open on the same root view and
 * shows the card in a popup placed next to [anchoredView].
 */
class PopupCardClickListener(
    val activity: MainActivity,
    val anchoredView: View,
    val titleRes: Int,
    @RawRes val gifRes: Int,
    val captionRes: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val anchoredCard = AnchoredCard(anchoredView, activity)
        val width = anchoredCard.cardWidth
        val cardView = activity.layoutInflater.inflate(R.layout.card_pen, null)
        cardView.findViewById<TextView>(R.id.card_title).setText(titleRes)
        cardView.findViewById<TextView>(R.id.card_text).setText(captionRes)
        val gifView = cardView.findViewById<ImageView>(R.id.card_image)
        // use closes the raw stream even if reading fails; the whole file is held in memory so
        // ImageDecoder can read it from a ByteBuffer.
        val gifBytes = activity.getResources().openRawResource(gifRes).use { it.readBytes() }
        // The cast throws ClassCastException if the resource decodes to a still image rather than
        // an animated one.
        val gifDrawable =
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(gifBytes)))
                as AnimatedImageDrawable
        gifDrawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
        gifView.setImageDrawable(gifDrawable)
        // The animation does not play until the image is tapped; after that it loops forever
        // because of REPEAT_INFINITE.
        val playButton = { _: View -> gifDrawable.start() }
        gifView.setOnClickListener(playButton)
        // With the image GONE, the measured height covers only the text part, so that height plus
        // the image's top margin is where the image begins, e.g. 120 px + 16 px = 136 px.
        gifView.visibility = View.GONE
        cardView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val gifTopOffset =
            cardView.getMeasuredHeight() + (gifView.getLayoutParams() as ViewGroup.MarginLayoutParams).topMargin
        gifView.visibility = View.VISIBLE
        // For a 400×300 image this is 1.333; the image width below is derived from this ratio and
        // the chosen height.
        val gifAspect =
            gifDrawable.getIntrinsicWidth().toFloat() / gifDrawable.getIntrinsicHeight().toFloat()
        val horizontalPadding = cardView.getPaddingLeft() + cardView.getPaddingRight()
        val displayDensity = activity.getResources().getDisplayMetrics().density
        val minGifHeight = 160.0f * displayDensity
        // Worked example: width 900 and padding 60 give 840 / 1.333 = 630; space 700 minus offset
        // 136 gives 564; at density 3 the floor is 480, so the height is 564 and the width is 752.
        val gifHeightFromWidth = ((width - horizontalPadding) / gifAspect)
        val gifHeightFromSpace = (anchoredCard.maxVerticalSpace - gifTopOffset)
        var gifHeight = Math.min(gifHeightFromWidth, gifHeightFromSpace.toFloat())
        // The floor applies after the space limit, so a short space can still yield a card taller
        // than maxVerticalSpace.
        if (gifHeight < minGifHeight) gifHeight = minGifHeight
        val gifParams = gifView.getLayoutParams()
        gifParams.width = (gifAspect * gifHeight).roundToInt()
        gifParams.height = gifHeight.roundToInt()
        gifView.setLayoutParams(gifParams)
        val onDismiss = DeferredTask(2, gifDrawable)
        val anchor = anchoredCard.anchor
        val rootView = anchor.rootView
        // The popup open in this window is kept as a tag on the root view; close it first.
        val openPopup = rootView.getTag(2131230792) as? PopupWindow
        openPopup?.dismiss()
        // The card is measured again with the sized image visible. The width is EXACTLY the popup
        // width, so this height matches what the popup will show.
        cardView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val cardHeight = cardView.getMeasuredHeight()
        val frame = anchoredCard.visibleFrame
        // Below the anchor when there is at least as much room there as above it.
        val popupY =
            AnchoredCard.popupTop(anchoredCard, cardHeight, frame.top, frame.bottom)
                ?: if (anchoredCard.spaceBelow >= anchoredCard.spaceAbove) {
                    // anchorLocation[1] is the anchor's y, so adding its height puts the card's
                    // top at the anchor's bottom edge.
                    anchoredCard.anchorLocation[1] + anchor.height
                } else {
                    // Subtracting the measured card height makes the card's bottom edge meet the
                    // anchor's top.
                    anchoredCard.anchorLocation[1] - cardHeight
                }
        // The width matches the measure spec used above; passing true makes the popup focusable.
        val popup = PopupWindow(cardView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // One 6 dp value is used both for the background and for the popup's own elevation.
        val elevation = anchoredCard.dpToPx(6)
        val owner = anchoredCard.activity
        val background = D0.h_2.d(owner, elevation, null)
        val topLeftCorner = D0.k_2()
        val topRightCorner = D0.k_2()
        val bottomRightCorner = D0.k_2()
        val bottomLeftCorner = D0.k_2()
        val topEdge = D0.e_2(0)
        val rightEdge = D0.e_2(0)
        val bottomEdge = D0.e_2(0)
        val leftEdge = D0.e_2(0)
        // The same 16 dp value is passed for each of the four corners.
        val cornerRadius = anchoredCard.dpToPx(16)
        val topLeftSize = D0.a_2(cornerRadius)
        val topRightSize = D0.a_2(cornerRadius)
        val bottomRightSize = D0.a_2(cornerRadius)
        val bottomLeftSize = D0.a_2(cornerRadius)
        val shape = D0.m_2(0)
        shape.a = topLeftCorner
        shape.b_2 = topRightCorner
        shape.c = bottomRightCorner
        shape.d = bottomLeftCorner
        shape.e = topLeftSize
        shape.f = topRightSize
        shape.g = bottomRightSize
        shape.h = bottomLeftSize
        shape.i = topEdge
        shape.j = rightEdge
        shape.k = bottomEdge
        shape.l = leftEdge
        background.setShapeAppearanceModel(shape)
        // Colour taken from a theme attribute, resolved against the anchor.
        background.m(ColorStateList.valueOf(k.x_2.k(anchor, 2130903308)))
        popup.setBackgroundDrawable(background)
        popup.elevation = elevation
        popup.animationStyle = android.R.style.Animation_Dialog
        // This buffer is given to the repositioner and reused by it rather than being allocated on
        // each call.
        val location = IntArray(2)
        val repositioner = PopupRepositioner(anchoredCard, location, popup, cardHeight)
        val layoutListener = GlobalLayoutListener(repositioner)
        val scrollListener = ScrollListener(1, repositioner)
        // The same listener objects go to PopupDismissHandler below, so the handler holds the
        // exact instances that were registered.
        anchor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        anchor.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        popup.setOnDismissListener(
            PopupDismissHandler(onDismiss, anchoredCard, rootView, popup, layoutListener, scrollListener)
        )
        anchoredCard.popup = popup
        // Storing the popup under this tag lets the next click find and dismiss it before a new
        // card is shown.
        rootView.setTag(2131230792, popup)
        owner.i.a(anchoredCard)
        // With TOP or LEFT gravity, the x from popupLeft and popupY are offsets from the window's
        // top-left corner.
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, AnchoredCard.popupLeft(anchoredCard), popupY)
        L.q_2.a(gifView, PreDrawAction(gifView, gifView, popup, gifDrawable))
    }
}
