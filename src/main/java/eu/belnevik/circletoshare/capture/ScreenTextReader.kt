/*
 * Reads the text of the app windows on screen with a capture, as layout node trees for copy text.
 * start makes a root node for each app window and hands the walk to a worker thread
 * (NamedThreadFactory kind 6), where finishStart walks the on-screen children and puts the trees
 * into the capture's ResultHolder.
 */
package eu.belnevik.circletoshare.capture

import android.graphics.Rect
import android.os.Bundle
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.accessibility.AccessibilityNodeInfo
import app.ocr.BoundingBox
import app.ocr.LayoutNode
import app.ocr.ResultHolder
import app.ocr.SpanList
import app.ocr.StyleRange
import app.ui.NamedThreadFactory

object ScreenTextReader {

    /** Starts reading the app windows of [service]; the returned holder gets their trees. */
    fun start(service: ScreenshotAccessibilityService): ResultHolder {
        val holder = ResultHolder()
        val nodes = ArrayList<AccessibilityNodeInfo>()
        val parents = ArrayList<LayoutNode>()
        for (window in service.appWindows()) {
            val root = window.root ?: continue
            nodes.add(root)
            parents.add(layoutNodeOf(root))
        }
        val roots = parents.toTypedArray()
        NamedThreadFactory(6).newThread(
            CaptureRunnable(holder, roots, ScrollCapture.displayBounds(service), nodes, parents, 0)).start()
        return holder
    }

    @JvmStatic
    fun newWorkerThread(runnable: Runnable): Thread = Thread(runnable, "screen-text").apply { isDaemon = true }

    /**
     * Walks the nodes still queued in [nodes] (each one's layout node at the same place in
     * [parents]) and gives the holder the trees under [roots], sized as [display].
     */
    @JvmStatic
    fun finishStart(holder: ResultHolder, roots: Array<LayoutNode>, display: Rect,
                    nodes: ArrayList<AccessibilityNodeInfo>, parents: ArrayList<LayoutNode>) {
        try {
            var i = 0
            while (i < nodes.size && !holder.cancelled) {
                val parent = parents[i]
                NodeWalk.childrenOnScreen(nodes[i++], display, { !holder.cancelled }) { child ->
                    if (child.isVisibleToUser) {
                        val made = layoutNodeOf(child)
                        parent.children.add(made)
                        nodes.add(child)
                        parents.add(made)
                    }
                }
            }
        } finally {
            // Waiting scans are released even when the walk failed on a stale node.
            holder.setResult(SpanList(ArrayList(roots.asList()), display.width(), display.height()))
        }
    }

    private fun layoutNodeOf(node: AccessibilityNodeInfo): LayoutNode {
        val r = Rect().also { node.getBoundsInScreen(it) }
        val className = node.className?.toString() ?: ""
        val tag = className.substringAfterLast('.')
        val text = node.text
        val spans = (text as? Spanned)?.getSpans(0, text.length, StyleSpan::class.java)
            ?.map { StyleRange(text.getSpanStart(it), text.getSpanEnd(it), it.style) }
        // Web views name their roles; other nodes get one from what they are.
        val role = node.extras.getString("AccessibilityNodeInfo.chromeRole") ?: when {
            node.isHeading -> "heading"
            tag.contains("Image") -> "image"
            text.isNullOrBlank() -> ""
            node.isClickable -> "button"
            else -> "staticText"
        }
        // The text size, where the node offers it, ranks headings among the paragraphs.
        val key = AccessibilityNodeInfo.EXTRA_DATA_RENDERING_INFO_KEY
        if (text != null && key in node.availableExtraData) node.refreshWithExtraData(key, Bundle())
        val size = node.extraRenderingInfo?.textSizeInPx ?: 0f
        return LayoutNode(tag, BoundingBox(r.left, r.top, r.right, r.bottom), text?.toString(), node.isHeading,
            node.isClickable, role, className, spans, size, ArrayList())
    }
}
