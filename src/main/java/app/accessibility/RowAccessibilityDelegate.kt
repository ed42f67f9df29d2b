/*
 * Supplies accessibility delegate behaviour chosen by kind. Kind 0 makes a NestedScrollView
 * present itself as a ScrollView, reporting its scroll position, its range and the scroll actions
 * currently possible, and it carries out those actions one page at a time. Kind 1 reports the view
 * as a Button, and kind 3 marks the node as not scrollable. Kind 2 and any other kind clear the
 * collection info. Every kind except 0 keeps the default event and action handling.
 */
package app.accessibility

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ScrollView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.core.widget.NestedScrollView

class RowAccessibilityDelegate(private val kind: Int) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityEvent(view: View, event: AccessibilityEvent) {
        when (kind) {
            0 -> {
                super.onInitializeAccessibilityEvent(view, event)
                val scrollView = view as NestedScrollView
                // Reporting the framework ScrollView class name lets accessibility services treat
                // the view as an ordinary scroll container.
                event.className = ScrollView::class.java.name
                val scrollRange = scrollView.scrollRange
                // The view counts as scrollable only when its content is taller than the viewport,
                // meaning scrollRange is positive.
                event.isScrollable = scrollRange > 0
                event.scrollX = scrollView.scrollX
                event.scrollY = scrollView.scrollY
                event.maxScrollX = scrollView.scrollX
                event.maxScrollY = scrollRange
            }
            else -> {
                super.onInitializeAccessibilityEvent(view, event)
            }
        }
    }

    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfoCompat) {
        when (kind) {
            0 -> {
                // unwrap gives the framework node, so isScrollable and collectionInfo are set on
                // it directly.
                val nodeInfo: AccessibilityNodeInfo = info.unwrap()
                super.onInitializeAccessibilityNodeInfo(view, info)
                val scrollView = view as NestedScrollView
                info.className = ScrollView::class.java.name
                // A disabled view keeps the class name but offers no scroll actions.
                if (scrollView.isEnabled) {
                    val scrollRange = scrollView.scrollRange
                    if (scrollRange > 0) {
                        nodeInfo.isScrollable = true
                        // Backward and up are offered only away from the top, and forward and down
                        // only away from the bottom. For example, at scrollY 0 with a range of
                        // 500, only forward and down are added.
                        if (view.scrollY > 0) {
                            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
                            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP)
                        }
                        if (view.scrollY < scrollRange) {
                            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN)
                        }
                    }
                }
            }
            1 -> {
                super.onInitializeAccessibilityNodeInfo(view, info)
                info.className = "android.widget.Button"
            }
            2 -> {
                val nodeInfo: AccessibilityNodeInfo = info.unwrap()
                super.onInitializeAccessibilityNodeInfo(view, info)
                nodeInfo.collectionInfo = null
            }
            3 -> {
                val nodeInfo: AccessibilityNodeInfo = info.unwrap()
                super.onInitializeAccessibilityNodeInfo(view, info)
                nodeInfo.isScrollable = false
            }
            else -> {
                val nodeInfo: AccessibilityNodeInfo = info.unwrap()
                super.onInitializeAccessibilityNodeInfo(view, info)
                nodeInfo.collectionInfo = null
            }
        }
    }

    override fun performAccessibilityAction(view: View, action: Int, bundle: Bundle?): Boolean {
        return when (kind) {
            0 -> {
                // The default handler gets the first chance, and only actions it leaves unhandled
                // are scrolled here.
                val handled = super.performAccessibilityAction(view, action, bundle)
                var result: Boolean
                if (!handled) {
                    val scrollView = view as NestedScrollView
                    run scroll@{
                        if (scrollView.isEnabled()) {
                            var height: Int
                            height = scrollView.height
                            val rect = Rect()
                            // With no transform and some part on screen, the visible height
                            // replaces the full height, so a partly clipped view pages by what the
                            // user can see.
                            if (scrollView.matrix.isIdentity && scrollView.getGlobalVisibleRect(rect)) {
                                height = rect.height()
                            }
                            // ACTION_SCROLL_FORWARD skips
                            // straight to the downward scroll below. ACTION_SCROLL_BACKWARD
                            // and accessibilityActionScrollUp scroll up,
                            // and accessibilityActionScrollDown scrolls down. Any other action
                            // returns from the block unhandled.
                            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                                if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                                    val contentHeight = height - scrollView.paddingBottom - scrollView.paddingTop
                                    // Moves up one page of padded content height, clamped at 0.
                                    // For example, with scrollY 300, height 1000 and no padding,
                                    // the target is max(300 - 1000, 0) = 0, a move of -300.
                                    val max = Math.max(scrollView.scrollY - contentHeight, 0)
                                    // When the view is already at the target, the action is
                                    // reported as unhandled.
                                    if (max != scrollView.scrollY) {
                                        scrollView.smoothScrollBy(0 - scrollView.scrollX, max - scrollView.scrollY)
                                        return true
                                    }
                                    return@scroll
                                }
                                if (action != android.R.id.accessibilityActionScrollDown) {
                                    return@scroll
                                }
                            }
                            val contentHeight = height - scrollView.paddingBottom - scrollView.paddingTop
                            // Moves down one page, clamped at scrollRange. For example, with
                            // scrollY 300, a page of 1000 and a range of 800, the target is
                            // min(1300, 800) = 800.
                            val min = Math.min(scrollView.scrollY + contentHeight, scrollView.scrollRange)
                            if (min != scrollView.scrollY) {
                                scrollView.smoothScrollBy(0 - scrollView.scrollX, min - scrollView.scrollY)
                                return true
                            }
                        }
                    }
                    // Reached when the view is disabled, is already at the limit, or the action is
                    // not one handled here.
                    result = false
                } else {
                    result = true
                }
                result
            }
            else -> {
                super.performAccessibilityAction(view, action, bundle)
            }
        }
    }
}

/** How far the single child reaches below the padded viewport; NestedScrollView keeps its own
 *  copy package-private. */
private val NestedScrollView.scrollRange: Int
    get() {
        if (childCount == 0) return 0
        val child = getChildAt(0)
        val lp = child.layoutParams as android.view.ViewGroup.MarginLayoutParams
        return Math.max(0, child.height + lp.topMargin + lp.bottomMargin - (height - paddingTop - paddingBottom))
    }
