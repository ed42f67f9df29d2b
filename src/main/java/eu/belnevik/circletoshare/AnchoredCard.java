/*
 * Measures where an anchor view sits in its window and how much room the visible frame leaves
 * above and below it, so a popup card of bounded width can be placed beside it. The constructor
 * computes all of this geometry once. pickVerticalPosition and computeHorizontalOffset read it to
 * choose the popup's top and left. The lifecycle callback onDestroy dismisses whatever popup is stored in
 * popupWindow.
 */
package eu.belnevik.circletoshare;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.math.MathUtils;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.ui.ScrollshotUtils;

/**
 * Holds the anchored `PopupWindow` and the geometry used to place it next to the anchor view.
 * The lifecycle hook [onDestroy] dismisses the popup if one is set.
 */
public final class AnchoredCard implements DefaultLifecycleObserver {
  public final MainActivity activity;
  public final View anchor;
  public final int[] anchorLocation;
  public final Rect visibleFrame;
  public final int margin;
  public final int spaceBelow;
  public final int spaceAbove;
  public final int popupWidth;
  public final int maxSpace;
  public PopupWindow popupWindow;

  public AnchoredCard(MainActivity activity, View anchor) {
    super();
    this.activity = activity;
    this.anchor = anchor;
    View anchorView = this.anchor;
    int[] location = new int[2];
    anchorView.getLocationInWindow(location);
    this.anchorLocation = location;
    Rect rect = new Rect();
    anchor.getWindowVisibleDisplayFrame(rect);
    int[] windowLocation = new int[2];
    anchor.getLocationInWindow(windowLocation);
    int[] screenLocation = new int[2];
    anchor.getLocationOnScreen(screenLocation);
    // move the visible frame into window coordinates
    rect.offset(windowLocation[0] - screenLocation[0], windowLocation[1] - screenLocation[1]);
    // The frame is shifted by window position minus screen position; with the anchor at window y
    // 100 and screen y 140, the frame moves up by 40.
    this.visibleFrame = rect;
    this.margin = ScrollshotUtils.INSTANCE.dpToPx(activity, 16);
    // Room under the anchor's bottom edge less one margin, and negative if the anchor reaches into
    // the margin; frame bottom 2000, anchor top 1500, height 100 and margin 48 give 2000 - 1600 -
    // 48 = 352.
    this.spaceBelow = visibleFrame.bottom - (anchorLocation[1] + anchor.getHeight()) - margin;
    this.spaceAbove = anchorLocation[1] - visibleFrame.top - margin;
    // If 320 dp converts to 960 px, a 1080 px frame with margin 48 gives min(960, 984) = 960;
    // narrower frames keep one margin free on each side.
    this.popupWidth = Math.min(ScrollshotUtils.INSTANCE.dpToPx(activity, 320), visibleFrame.width() - margin * 2);
    this.maxSpace = Math.max(spaceBelow, spaceAbove);
  }

  @Override
  public final void onDestroy(LifecycleOwner owner) {
    if (this.popupWindow != null) {
      this.popupWindow.dismiss();
    }
  }

  /**
   * Returns the popup's top position below or above the anchor, preferring the side with more
   * space, or null when it fits on neither side.
   */
  public static final Integer pickVerticalPosition(AnchoredCard card, int popupHeight, int minTop, int maxBottom) {
    int[] location = card.anchorLocation;
    int fitsAbove = 1;
    int anchorTop = location[1];
    int height = card.anchor.getHeight();
    // Equal space on both sides counts as preferring below.
    int preferBelow = card.spaceBelow >= card.spaceAbove ? 1 : 0;
    int belowY = height + anchorTop;
    int aboveY = anchorTop - popupHeight;
    int fitsBelow;
    // Below fits when anchor bottom plus popupHeight stays at or under maxBottom; above fits when
    // the anchor top minus popupHeight is not under minTop.
    if (popupHeight + belowY <= maxBottom) {
      fitsBelow = 1;
    } else {
      fitsBelow = 0;
    }
    if (aboveY < minTop) {
      fitsAbove = 0;
    }
    if (preferBelow != 0) {
      if (fitsBelow != 0) {
        return belowY;
      }
      if (fitsAbove != 0) {
        return aboveY;
      }
    } else {
      if (fitsAbove != 0) {
        return aboveY;
      }
      if (fitsBelow != 0) {
        return belowY;
      }
    }
    // Reached when neither side fits; with anchor top 500, height 100, popup 600, minTop 0 and
    // maxBottom 1000, below ends at 1200 and above starts at -100, so null comes back.
    return null;
  }

  /**
   * Starts from the left that right-aligns the popup with the anchor's right edge and passes it to
   * MathUtils.clamp with the frame's left plus margin and right minus margin and width; anchor
   * right 200, width 960, frame 0 to 1080 and margin 48 pass -760 with 48 and 72.
   */
  public static final int computeHorizontalOffset(AnchoredCard card) {
    int anchorLeft = card.anchorLocation[0];
    int anchorRight = card.anchor.getWidth() + anchorLeft;
    int width = card.popupWidth;
    Rect frame = card.visibleFrame;
    int left = frame.left;
    int margin = card.margin;
    return MathUtils.clamp(anchorRight - width, left + margin, frame.right - margin - width);
  }
}
