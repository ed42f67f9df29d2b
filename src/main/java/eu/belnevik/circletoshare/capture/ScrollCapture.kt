/*
 * Builds a long screenshot by dragging a scrollable on screen with dispatched gestures, shooting
 * the screen after each drag and handing each frame to a ScrollPicture that joins it onto the
 * growing picture. A caller drives it one step at a time: the first step (or beginAndStep for a
 * sideways area) shoots a starting frame and starts the picture, and each later call scrolls once
 * and reports an Outcome through a callback. Gestures, shots and callbacks run on the ui Handler,
 * while signatures and joins run on one worker thread shared by all instances. Walks of the
 * accessibility tree pick the region to drag and tell whether the list says it is at its end.
 * Per-app settings in the "cts" preferences choose step sizes, handle removal and snapping, and
 * noteScrolled feeds the app's reported scroll deltas into each join.
 */
package eu.belnevik.circletoshare.capture

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import app.ui.ScrollshotUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Grows a screenshot by scrolling: drags the list on screen one step at a
 * time, shoots the screen after each drag and joins the shots into one
 * picture. With an [area] it scrolls that area sideways instead, turning its
 * frames so they join like a list going down.
 */
class ScrollCapture(
    private val service: ScreenshotAccessibilityService,
    private val ui: Handler,
    // The area to scroll sideways, in display coordinates; null to find the list on screen.
    val area: Rect? = null,
) {
    // What the last walk of the accessibility tree found.
    private var lastWalkNodes = 0
    /**
     * Both are written only by findScrollRegion and read only by scroll, where they tell a screen
     * with nothing to scroll from a list that merely did not move.
     */
    private var lastWalkScrollables = 0

    // The app whose own scroll settings apply, null when the defaults do.
    @Volatile
    private var ownSettingsOf: String? = null

    // The scrolls the app reported since the last drag began.
    private var scrollEvents = 0
    /**
     * Reset to zero just before each drag in scrollOnce and raised by noteScrolled; scrollEvents
     * only feeds the log, while scrolledBy becomes the reported distance passed to the join.
     */
    private var scrolledBy = 0

    // The last picture of a sideways area and its copy turned upright.
    @Volatile
    private var shown: Pair<Bitmap, Bitmap>? = null

    /**
     * ScrollPicture reads this lambda as a setting, and it reads ownSettingsOf at call time, so it
     * follows whichever app step or begin last chose. An app key counts only while the app is
     * still in the scrollshot_apps set; otherwise the global value, true by default, applies.
     */
    private val picture: ScrollPicture = ScrollPicture {
        // The "capture_more_handles" setting, the app's own one if it has one;
        // never for a sideways area.
        if (area != null) {
            false
        } else {
            val own = ownSettingsOf
            val sp = service.getSharedPreferences("cts", Context.MODE_PRIVATE)
            val global = sp.getBoolean("capture_more_handles", true)
            val key = own?.takeIf { sp.getStringSet("scrollshot_apps", null)?.contains(it) == true }
                ?.let { ScrollshotUtils.perAppKey(it, "handles") }
            if (key != null) sp.getBoolean(key, global) else global
        }
    }

    // The ways the list was found at its end.
    private val endedWays = HashSet<Direction>()

    /** The current whole picture, turned upright for a sideways area. */
    val bitmap: Bitmap? get() {
        val big: Bitmap = picture.bitmap ?: return null
        if (area == null) return big
        val shown = shown
        // The cached upright copy is reused only while ScrollPicture hands back the very same
        // bitmap object; any new joined bitmap fails the identity check and is turned again.
        if (shown != null && shown.first === big) return shown.second
        // Turning by -90 degrees undoes the 90 degrees frameOf applied, so a sideways strip grown
        // downwards reads left to right again.
        val rotated = turned(big, -90f)
        this.shown = big to rotated
        return rotated
    }

    /** Whether the picture is taller than one frame. */
    val grown: Boolean get() = picture.bitmap?.let { it.height > picture.frameHeight } == true

    /** The way the picture has been growing, if any. */
    val direction: Direction? get() = picture.direction

    /** The ways the list was found at its end. */
    val ended: Set<Direction> get() = endedWays

    // Waits until the last screenshot is far enough back, then shoots the screen.
    private fun shoot(alive: () -> Boolean, onDone: (Bitmap?) -> Unit) {
        // gap is negative when the last shot is older than SHOT_INTERVAL_MS, and the coercion then
        // posts at once; e.g. a last shot at 1000 ms, now 1150 ms and an interval of 400 ms give a
        // 250 ms wait.
        val gap = service.lastScreenshotUptime + SHOT_INTERVAL_MS - SystemClock.uptimeMillis()
        ui.postDelayed({
            // alive is checked before shooting and again after the shot returns, because the
            // capture completes later; when the session has ended in between, onDone is never
            // called.
            if (!alive()) return@postDelayed
            service.capture { shot ->
                ui.post { if (alive()) onDone(shot) }
            }
        }, gap.coerceAtLeast(0L))
    }

    /** Starts the picture of a sideways area and takes its first step. */
    fun beginAndStep(going: Direction, alive: () -> Boolean, onDone: (Outcome) -> Unit) {
        // begin requires an area and no picture yet, and its check throws otherwise; only EXTENDED
        // goes on into the first drag, and any other outcome is passed straight to onDone.
        begin(alive) { begun ->
            if (begun != Outcome.EXTENDED) {
                onDone(begun)
            } else {
                step(going, alive, onDone)
            }
        }
    }

    /**
     * Takes one step the given way: the first call shoots the starting
     * screen; each step scrolls, shoots and joins the shot to the picture.
     */
    fun step(going: Direction, alive: () -> Boolean, onDone: (Outcome) -> Unit) {
        // Once a picture exists every call is a scroll; only the first call falls through to shoot
        // and start it.
        if (bitmap != null) {
            scroll(going, alive, onDone)
            return
        }
        // ownSettingsOf is settled here on the first step, before any setting is read, so the log
        // line and every later step use the same app.
        ownSettingsOf = appWithOwnSettings()
        val settingsOf = ownSettingsOf
        Log.d(TAG, "capture more: settings of " +
            (if (settingsOf == null) "every app" else settingsOf) + ": step " +
            ScrollshotUtils.getCaptureStep(service, ownSettingsOf) +
            "% (sideways " + ScrollshotUtils.getSidewaysStep(service, ownSettingsOf) +
            "%), handles removed " +
            ScrollshotUtils.getHandlesEnabled(service, ownSettingsOf) + ", snap " +
            ScrollshotUtils.getSnapToContent(service, ownSettingsOf))
        // The starting frame is not joined to anything: its signature is computed on the worker,
        // then picture.start records it with the snap bounds gathered here, and the first drag
        // follows straight away.
        shoot(alive) { shot ->
            val frame = shot?.let { frameOf(it) }
            if (frame == null) {
                onDone(Outcome.FAILED)
            } else {
                // Bounds are gathered now, while the screen still shows this frame, before the
                // worker runs.
                val elements = elementsOnScreen(frame)
                worker.execute {
                    // Any exception from signatureOf becomes null and ends the step as FAILED
                    // instead of escaping on the worker thread.
                    val signature = runCatching { picture.signatureOf(frame) }.getOrNull()
                    ui.post {
                        if (!alive()) return@post
                        if (signature == null) {
                            onDone(Outcome.FAILED)
                            return@post
                        }
                        picture.start(frame, signature, elements)
                        scroll(going, alive, onDone)
                    }
                }
            }
        }
    }

    private fun begin(alive: () -> Boolean, onDone: (Outcome) -> Unit) {
        // check throws IllegalStateException when there is no area or a picture was already
        // started.
        check(area != null && bitmap == null)
        ownSettingsOf = appWithOwnSettings()
        shoot(alive) { shot ->
            val frame = shot?.let { frameOf(it) }
            if (frame == null) {
                onDone(Outcome.FAILED)
            } else {
                worker.execute {
                    val signature = runCatching { picture.signatureOf(frame) }.getOrNull()
                    // The upright copy is prepared on the worker, so the bitmap getter can reuse
                    // it if the picture holds this same frame object.
                    if (signature != null) showable(frame)
                    ui.post {
                        if (!alive()) return@post
                        if (signature == null) {
                            onDone(Outcome.FAILED)
                            return@post
                        }
                        // No snap bounds for a sideways area, matching elementsOnScreen, which
                        // returns null there.
                        picture.start(frame, signature, null)
                        onDone(Outcome.EXTENDED)
                    }
                }
            }
        }
    }

    /** The app on screen if it has its own scroll settings, else null. */
    private fun appWithOwnSettings(): String? {
        val sp = service.getSharedPreferences("cts", Context.MODE_PRIVATE)
        val apps = HashSet(sp.getStringSet("scrollshot_apps", emptySet()) ?: emptySet())
        // With no app configured, the tree walk is skipped altogether.
        if (apps.isEmpty()) return null
        // The package of the biggest vertical scrollable wins over the front app, and the result
        // is kept only when that package is in scrollshot_apps; this walk also updates
        // lastWalkNodes and lastWalkScrollables.
        val candidate = findScrollRegion(displayBounds())?.node?.packageName?.toString()
            ?: service.frontAppPackage()
        return candidate?.takeIf { it in apps }
    }

    /**
     * The biggest vertical scrollable in the app windows that covers enough
     * of [area], and which ways it says it can scroll.
     */
    private fun findScrollRegion(area: Rect): Region? {
        var best: Rect? = null
        var bestNode: AccessibilityNodeInfo? = null
        var source = ""
        var down = false
        var up = false
        var windows = 0
        var scrollables = 0
        // One budget covers every window and is lowered for each node entered, so a walk visits at
        // most MAX_NODES nodes in total; a budget at or below zero marks the walk as cut short.
        var budget = MAX_NODES
        fun walk(node: AccessibilityNodeInfo, depth: Int) {
            if (budget-- <= 0) return
            // Only visible scrollable nodes that scrollsVertically accepts are candidates, but
            // every node is still descended into.
            if (node.isScrollable && node.isVisibleToUser && scrollsVertically(node)) {
                val bounds = Rect()
                node.getBoundsInScreen(bounds)
                scrollables++
                val actionIds = node.actionList.map { it.id }.filter { it in SCROLL_ACTION_IDS }
                // isGranularScrollingSupported exists only from API 35, so it is logged only
                // there.
                val granular = if (Build.VERSION.SDK_INT >= 35) " granular=" +
                    node.isGranularScrollingSupported() else ""
                Log.d(TAG, "capture more:   scrollable ${node.className} $bounds" +
                    " depth=$depth actions=" + actionIds + granular)
                // intersect clips bounds to area in place, so the size compared below is only the
                // part inside area; the height test keeps lists at least a quarter of area's
                // height, e.g. 600 px for a 2400 px display.
                if (bounds.intersect(area) && bounds.height() >= area.height() / 4) {
                    val actions = node.actionList
                    // down and up gather the actions of every qualifying scrollable, not only the
                    // chosen one, so any such list that can scroll keeps that way open.
                    if (actions.contains(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_FORWARD) ||
                        actions.contains(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_DOWN)) down = true
                    if (actions.contains(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_BACKWARD) ||
                        actions.contains(AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_SCROLL_UP)) up = true
                    val current = best
                    // The comparison is strict, so on a tie the earlier node wins, in window order
                    // and then depth-first tree order.
                    if (current == null ||
                        bounds.width() * bounds.height() >
                            current.width() * current.height()) {
                        best = bounds
                        bestNode = node
                        source = "${node.className} in ${node.packageName}"
                    }
                }
            }
            // Depth is capped by MAX_DEPTH, and the child loop stops as soon as the shared budget
            // runs out.
            if (depth < MAX_DEPTH) for (i in 0 until node.childCount) {
                if (budget <= 0) break
                node.getChild(i)?.let { walk(it, depth + 1) }
            }
        }
        for (window in service.appWindows()) {
            windows++
            window.root?.let { walk(it, 0) }
        }
        Log.d(TAG, "capture more: $windows app windows, $scrollables scrollables, " +
            "${MAX_NODES - budget} nodes visited")
        lastWalkNodes = MAX_NODES - budget
        lastWalkScrollables = scrollables
        // A walk cut short may have missed the actions, so both ways stay open.
        return best?.let { Region(it, canGoDown = down || budget <= 0,
            canGoUp = up || budget <= 0, source, bestNode) }
    }

    /** The sideways list covering the most of [area], and which ways it can scroll. */
    private fun findSidewaysRegion(area: Rect): Region? {
        var best: Rect? = null
        var bestNode: AccessibilityNodeInfo? = null
        var bestSize = 0L
        // Unlike findScrollRegion, the winner is the node with the most of its area inside area,
        // not the biggest overall; bestSize starts at zero, so a node with no overlap never wins.
        for (node in sidewaysNodes(service, area)) {
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            // The intersection is taken on a copy, so best keeps the node's full bounds.
            val inArea = Rect(bounds).takeIf { it.intersect(area) }
            val inSize = if (inArea != null) inArea.width().toLong() * inArea.height() else 0L
            if (inSize > bestSize) {
                bestSize = inSize
                bestNode = node
                best = bounds
            }
        }
        val node = bestNode ?: return null
        val actions = node.actionList
        // Lists that offer left or right are read by those actions, others by forward and
        // backward. Right counts as down because frameOf turns frames 90 degrees clockwise, so
        // content coming in from the right joins below.
        val across = actions.contains(AccessibilityNodeInfo.AccessibilityAction
            .ACTION_SCROLL_RIGHT) ||
            actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
        val canGoDown = if (across) actions.contains(AccessibilityNodeInfo.AccessibilityAction
            .ACTION_SCROLL_RIGHT) else actions.contains(AccessibilityNodeInfo
            .AccessibilityAction.ACTION_SCROLL_FORWARD)
        val canGoUp = if (across) actions.contains(AccessibilityNodeInfo.AccessibilityAction
            .ACTION_SCROLL_LEFT) else actions.contains(AccessibilityNodeInfo
            .AccessibilityAction.ACTION_SCROLL_BACKWARD)
        Log.d(TAG, "capture more: sideways list ${node.className} $best" +
            " right=$canGoDown left=$canGoUp")
        // best is set together with bestNode, so it is non-null once bestNode is.
        return Region(best!!, canGoDown = canGoDown, canGoUp = canGoUp,
            "${node.className} in ${node.packageName}", node)
    }

    /**
     * Explicit up or down decides at once; a node offering only forward and backward, or no scroll
     * action at all, counts as vertical unless it offers left or right.
     */
    private fun scrollsVertically(node: AccessibilityNodeInfo): Boolean {
        val actions = node.actionList
        if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN) ||
            actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)) return true
        // without up or down, anything that does not scroll sideways counts
        return !actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT) &&
            !actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)
    }

    private fun displayBounds(): Rect = displayBounds(service)

    /**
     * The part of a shot that is joined: the whole shot, or for a sideways
     * area its crop turned so it grows downwards; null when the area is off
     * the shot.
     */
    private fun frameOf(shot: Bitmap): Bitmap? {
        if (area == null) return shot
        // area is in display pixels and is scaled into shot pixels; intersect clips it to the shot
        // and is false when they do not overlap.
        val rect = toPicture(area, displayBounds(), shot)
        if (rect.intersect(0, 0, shot.width, shot.height) && !rect.isEmpty) {
            val crop = Bitmap.createBitmap(shot, rect.left, rect.top, rect.width(),
                rect.height())
            // The crop's width becomes the frame's height, so the sideways scroll runs down the
            // frame.
            return turned(crop, 90f)
        }
        return null
    }

    // Keeps the upright copy of a sideways frame for showing.
    private fun showable(bitmap: Bitmap) {
        // Vertical captures already show the picture as it is, so nothing is kept for them.
        if (area != null) {
            val rotated = turned(bitmap, -90f)
            shown = bitmap to rotated
        }
    }

    private fun scroll(going: Direction, alive: () -> Boolean, onDone: (Outcome) -> Unit) {
        // Going the other way than the picture grows is the end.
        direction?.let { if (it != going) { onDone(Outcome.END); return } }

        // The region is looked up fresh for every step, so the end check below reflects what the
        // list reports right now.
        val region = if (area != null) findSidewaysRegion(area) else findScrollRegion(displayBounds())
        val otherWay = if (going == Direction.DOWN) Direction.UP else Direction.DOWN
        // An end is trusted only when the list can still go the other way; a list claiming neither
        // way may just expose no actions, so it is dragged anyway.
        if (region != null && !region.canGo(going) && region.canGo(otherWay)) {
            Log.d(TAG, "capture more: the list says it is at its end going $going")
            endedWays.add(going)
            onDone(Outcome.END)
            return
        }
        // Going up over the whole screen is refused without an up action anywhere, while going
        // down is tried even when no list was found.
        if (area == null && going == Direction.UP && (region == null || !region.canGoUp)) {
            Log.d(TAG, "capture more: nothing on screen says it can go up")
            endedWays.add(going)
            onDone(Outcome.END)
            return
        }
        // The first attempt drags the middle of the found region; when ScrollPicture reports
        // STILL, the second passes useGiven false, so scrollOnce looks the region up again and
        // drags off to the side.
        scrollOnce(going, 0, region, true, alive) { outcome ->
            if (outcome != Outcome.STILL) {
                onDone(outcome)
            } else {
                Log.d(TAG, "capture more: nothing moved going $going, once more from another spot")
                scrollOnce(going, 1, null, false, alive) { again ->
                    // Still nothing moved and the walk saw next to no nodes and no scrollables.
                    val blind = area == null && lastWalkNodes <= HIDDEN_NODES &&
                        lastWalkScrollables == 0
                    // BLOCKED marks both ways as ended, so ended then holds every Direction.
                    if (again == Outcome.STILL && blind) {
                        endedWays.addAll(Direction.entries)
                        onDone(Outcome.BLOCKED)
                    } else {
                        onDone(again)
                    }
                }
            }
        }
    }

    /**
     * One drag of a step's length, then a shot joined to the picture. The
     * first attempt drags the middle of the region; a retry drags off to the
     * side and shifted along.
     */
    private fun scrollOnce(going: Direction, attempt: Int, given: Region?, useGiven: Boolean,
            alive: () -> Boolean, onDone: (Outcome) -> Unit) {
        // A picture must have been started; without one the step fails before any gesture.
        val big = picture.bitmap
        if (big == null) {
            onDone(Outcome.FAILED)
            return
        }
        // getInsetsIgnoringVisibility gives the system bar sizes even while the bars are hidden.
        val metrics = service.getSystemService(WindowManager::class.java).maximumWindowMetrics
        val display = displayBounds()
        val bars = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        val region = if (useGiven) given else if (area != null) findSidewaysRegion(area)
            else findScrollRegion(display)
        // screen is the display between the top and bottom system bars, used when no suitable list
        // is found.
        val screen = Rect(0, bars.top, display.width(), display.height() - bars.bottom)
        // small compares the list's height to 60% of the display, e.g. under 1440 px on a 2400 px
        // display.
        val small = region != null && region.bounds.height() < display.height() * SMALL_REGION
        // A retry over a small list drags the screen between the bars instead.
        val zone = area ?: if ((attempt <= 0 || !small) && region != null) region.bounds else screen
        val length = if (area == null) zone.height() else zone.width()
        val stepPercent = if (area != null) ScrollshotUtils.getSidewaysStep(service, ownSettingsOf)
            else ScrollshotUtils.getCaptureStep(service, ownSettingsOf)
        // travel is the step percent of the zone's length, e.g. a 2000 px list at 70% drags 1400
        // px; scale turns it into picture pixels, 1.0 when shots match the display.
        val travel = (length * (stepPercent / 100f)).toInt()
        // Picture pixels per display pixel along the scroll.
        val scale = picture.frameHeight.toFloat() /
            (if (area == null) display.height() else area.width())
        // Stops before the grown picture would pass 96 MiB of ARGB pixels.
        if (picture.full || (travel * scale + big.height).toLong() * big.width * 4 > ScrollPicture.MAX_BYTES) {
            // A full picture or an oversized result stops before any gesture is dispatched.
            onDone(Outcome.TOO_LONG)
            return
        }
        // Checked after the size limit, so a full picture reports TOO_LONG even when the step
        // would also be too short; e.g. a 60 px zone at 50% gives 30 px and ends the way.
        if (travel < MIN_TRAVEL_PX) {
            endedWays.add(going)
            onDone(Outcome.END)
            return
        }
        // Scrolling down drags the finger towards smaller coordinates, so sign is -1 for DOWN.
        val sign = if (going == Direction.DOWN) -1 else 1
        // across is the fixed coordinate of the drag: the zone's centre on the first attempt, a
        // quarter in from its left, or its top for sideways, on a retry.
        val across = if (area == null) {
            if (attempt == 0) zone.exactCenterX() else zone.left + zone.width() * RETRY_X
        } else {
            if (attempt == 0) zone.exactCenterY() else zone.top + zone.height() * RETRY_X
        }
        val center = if (area == null) zone.exactCenterY() else zone.exactCenterX()
        val distance = (sign * travel).toFloat()
        // The drag is centred on the zone, moved along on a retry; e.g. centre 1200 and travel
        // 1400 going down give from 1900 to 500, and a retry over a 2000 px zone moves both by
        // 2000 times -1 times 0.12, that is -240, to 1660 and 260.
        val from = center + (if (attempt == 0) 0f else length * sign * RETRY_SHIFT) - distance / 2f
        val to = from + distance
        val axes = if (area == null) "x=$across y" else "y=$across x"
        val source = region?.source ?: "no scrollable found: screen"
        Log.d(TAG, "capture more: going $going, drag $axes=$from..$to in $zone ($source)")
        // Reset just before dispatch so noteScrolled counts only this drag's scrolls.
        scrollEvents = 0
        scrolledBy = 0
        // The main stroke stops CREEP_PX short of to, and the last stretch up to to takes CREEP_MS
        // before the finger lifts.
        drag(across, from, to - sign * CREEP_PX, to, area != null) { completed ->
            Log.d(TAG, "capture more: drag " + (if (completed) "completed" else "cancelled") +
                ", app reported $scrollEvents scrolls by $scrolledBy px so far")
            if (alive()) {
                if (!completed) {
                    onDone(Outcome.FAILED)
                } else {
                    // After the lift the wait is SETTLE_MS, and shoot then still keeps
                    // SHOT_INTERVAL_MS since the last shot.
                    ui.postDelayed({
                        if (!alive()) return@postDelayed
                        shoot(alive) { shot ->
                            val frame = shot?.let { frameOf(it) }
                            if (frame == null) {
                                onDone(Outcome.FAILED)
                            } else {
                                val slop = ViewConfiguration.get(service).scaledTouchSlop
                                // How far the frame should have moved, in picture pixels.
                                val expected = if (area != null && region == null) picture.frameHeight
                                    else ((travel - slop) * scale).toInt()
                                // reported is 0 when the app sent no scroll events during the
                                // drag.
                                val reported = (abs(scrolledBy) * scale).toInt()
                                val elements = elementsOnScreen(frame)
                                // top is the lower of the top bar and the zone's top, and bottom
                                // the bottom bar's height, both in picture pixels; both are 0 for
                                // a sideways frame.
                                val top = if (area == null) (maxOf(bars.top, zone.top) * scale).toInt() else 0
                                val bottom = if (area == null) (bars.bottom * scale).toInt() else 0
                                worker.execute {
                                    if (!alive()) return@execute
                                    // join and the upright copy both run on the worker; any
                                    // Throwable becomes null and ends the step as FAILED.
                                    val joined = try {
                                        picture.join(going, frame, expected, reported, top, bottom)
                                            .also { result -> result.bitmap?.let { showable(it) } }
                                    } catch (e: Throwable) {
                                        Log.w(TAG, "capture more: join failed", e)
                                        null
                                    }
                                    ui.post {
                                        if (!alive()) return@post
                                        if (joined == null) {
                                            onDone(Outcome.FAILED)
                                            return@post
                                        }
                                        // commit settles the final Outcome on the ui thread, with
                                        // the snap bounds gathered when this frame was shot.
                                        onDone(picture.commit(going, joined, elements))
                                    }
                                }
                            }
                        }
                    }, SETTLE_MS)
                }
            }
        }
    }

    /**
     * Drags from [y1] to [y2] and then slowly on to [y3] before lifting, at
     * [x] across; crossways for a sideways area.
     */
    private fun drag(x: Float, y1: Float, y2: Float, y3: Float, sideways: Boolean,
            onDone: (Boolean) -> Unit) {
        // The first stroke is marked as continued, so the finger stays down when it completes;
        // land then dispatches the slow continuation, and only lifted reports the end of the whole
        // drag.
        val stroke = GestureDescription.StrokeDescription(
            dragLine(sideways, x, y1, y2), 0, DRAG_MS, true)
        val hold = stroke.continueStroke(dragLine(sideways, x, y2, y3),
            0, CREEP_MS, false)
        val lifted = object : AccessibilityService.GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) {
                onDone(true)
            }

            override fun onCancelled(gestureDescription: GestureDescription?) {
                onDone(false)
            }
        }
        val land = object : AccessibilityService.GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) {
                // A refused dispatch reports false at once, as no callback follows a gesture that
                // was not dispatched.
                if (!service.dispatchGesture(GestureDescription.Builder()
                        .addStroke(hold).build(), lifted, ui)) onDone(false)
            }

            override fun onCancelled(gestureDescription: GestureDescription?) {
                onDone(false)
            }
        }
        // Both strokes hand their callbacks to ui, so onDone runs on the ui thread.
        if (!service.dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(),
                land, ui)) onDone(false)
    }

    /** A stroke's line, crossways for a sideways scroll. */
    private fun dragLine(sideways: Boolean, x1: Float, y1: Float, d: Float): Path = Path().apply {
        // dragPoint swaps the pair for sideways drags, so d runs along x and x stands for the y
        // coordinate.
        val p1 = dragPoint(sideways, x1, y1)
        moveTo(p1.first, p1.second)
        val p2 = dragPoint(sideways, x1, d)
        lineTo(p2.first, p2.second)
    }

    /** The point at d along the scroll, crossways for a sideways list. */
    private fun dragPoint(sideways: Boolean, x: Float, d: Float): Pair<Float, Float> =
        if (sideways) d to x else x to d

    /**
     * The content bounds to snap to, in pixels of [shot]; null when snapping
     * is off or the area scrolls sideways, empty when none were collected.
     */
    private fun elementsOnScreen(shot: Bitmap): List<IntArray>? {
        // Sideways areas never snap, matching begin's start without bounds.
        if (area != null) return null
        val own = ownSettingsOf
        val sp = service.getSharedPreferences("cts", Context.MODE_PRIVATE)
        val global = sp.getBoolean("snap_to_content", false)
        val key = own?.takeIf { sp.getStringSet("scrollshot_apps", null)?.contains(it) == true }
            ?.let { ScrollshotUtils.perAppKey(it, "snap") }
        // Snapping is off by default, and an app key counts only while the app is still in
        // scrollshot_apps.
        if (!(if (key != null) sp.getBoolean(key, global) else global)) return null
        // A null from collectSnapBounds gives an empty list, so snapping stays on with nothing to
        // snap to.
        val snap = service.collectSnapBounds() ?: return emptyList()
        // The service's screen coordinates are scaled to shot pixels, e.g. a 1080-wide screen and
        // a 540-wide shot give fx 0.5.
        val fx = shot.width.toFloat() / snap.screenWidth
        val fy = shot.height.toFloat() / snap.screenHeight
        return snap.rects.map { b ->
            intArrayOf(
                (b.left * fx).toInt(), (b.top * fy).toInt(),
                (b.right * fx).toInt(), (b.bottom * fy).toInt())
        }
    }

    private fun turned(bitmap: Bitmap, degrees: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val turn = Matrix()
        turn.postRotate(degrees)
        // createBitmap with a 90 or -90 degree rotation returns a bitmap with width and height
        // swapped; filter false copies pixels without smoothing.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, false)
    }

    /** Counts a scroll the app reported; a delta of -1 is not added. */
    fun noteScrolled(dx: Int, dy: Int) {
        // Vertical captures count dy and sideways ones dx; the sum keeps its sign and scrollOnce
        // takes its absolute value.
        scrollEvents++
        val by = if (area == null) dy else dx
        if (by != -1) scrolledBy += by
    }

    fun snapBounds() = picture.snapBounds()

    companion object {
        private const val TAG = "CircleToShare"

        // One thread shared by every ScrollCapture, so signatures and joins from any capture run
        // one at a time in the order they were submitted.
        private val worker: ExecutorService =
            Executors.newSingleThreadExecutor { Thread(it, "capture-more") }

        // How long the drag of one step takes.
        private const val DRAG_MS = 450L

        // The slow last stretch of a drag before the finger lifts.
        private const val CREEP_MS = 250L
        // Length of that slow last stretch, in display pixels.
        private const val CREEP_PX = 6.0f

        // The wait after a drag before the screen is shot.
        private const val SETTLE_MS = 350L

        // The least time between two screenshots.
        val SHOT_INTERVAL_MS = if (Build.VERSION.SDK_INT >= 31) 400L else 1100L

        // Limits of one walk of the accessibility tree.
        private const val MAX_NODES = 400
        // Depth from a window root beyond which a walk no longer descends.
        private const val MAX_DEPTH = 25

        // A walk that saw no more nodes than this and no scrollables sees nothing to scroll.
        private const val HIDDEN_NODES = 3

        // Where across the area a retried drag goes, as a part of its width.
        private const val RETRY_X = 0.25f

        // How far along the area a retried drag is moved, as a part of its length.
        private const val RETRY_SHIFT = 0.12f

        // A step shorter than this ends the way.
        private const val MIN_TRAVEL_PX = 48

        // A list shorter than this part of the display is passed over by a retry.
        private const val SMALL_REGION = 0.6f

        // The most sideways areas offered.
        private const val MAX_AREAS = 8

        // Ids of the six scroll actions; in this class they only filter what findScrollRegion
        // logs.
        val SCROLL_ACTION_IDS = setOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.id,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.id,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.id,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.id)

        /** The whole display, matching the size of the shots. */
        fun displayBounds(context: Context): Rect {
            // Rebuilt at origin zero, so left and top are always 0 whatever offset the window
            // metrics carry.
            val bounds = context.getSystemService(WindowManager::class.java)
                .maximumWindowMetrics.bounds
            return Rect(0, 0, bounds.width(), bounds.height())
        }

        /** The sideways lists on screen wide and tall enough to scroll, biggest first. */
        fun findSidewaysAreas(service: ScreenshotAccessibilityService): List<Rect> {
            val display = displayBounds(service)
            // A sideways area must be at least a quarter of the display wide and 48 dp tall.
            val minWidth = display.width() / 4
            val minHeight = ScrollshotUtils.dpToPx(service, 48f)
            val areas = ArrayList<Rect>()
            for (node in sidewaysNodes(service, null)) {
                val bounds = Rect()
                node.getBoundsInScreen(bounds)
                Log.d(TAG, "capture more: sideways candidate ${node.className} $bounds")
                // intersect clips bounds to the display before the size checks, and bounds equal
                // to one already kept are skipped, so nested lists with the same bounds appear
                // once.
                if (bounds.intersect(display) && bounds.width() >= minWidth &&
                    bounds.height() >= minHeight && areas.none { it == bounds }) {
                    areas.add(bounds)
                }
            }
            Log.d(TAG, "capture more: ${areas.size} sideways areas")
            // Sorted by area after filtering, then cut to MAX_AREAS.
            return areas.sortedByDescending { it.width().toLong() * it.height() }.take(MAX_AREAS)
        }

        fun toDisplay(inPicture: Rect, display: Rect, picture: Bitmap): Rect {
            // The inverse of toPicture; e.g. a 540-wide picture of a 1080-wide display doubles
            // every x.
            val fx = display.width().toFloat() / picture.width
            val fy = display.height().toFloat() / picture.height
            return Rect((inPicture.left * fx).toInt(), (inPicture.top * fy).toInt(),
                (inPicture.right * fx).toInt(), (inPicture.bottom * fy).toInt())
        }

        fun toPicture(onDisplay: Rect, display: Rect, picture: Bitmap): Rect {
            // Coordinates are truncated, so a trip to the picture and back may lose a pixel.
            val fx = picture.width.toFloat() / display.width()
            val fy = picture.height.toFloat() / display.height()
            return Rect((onDisplay.left * fx).toInt(), (onDisplay.top * fy).toInt(),
                (onDisplay.right * fx).toInt(), (onDisplay.bottom * fy).toInt())
        }

        private fun scrollsSideways(node: AccessibilityNodeInfo): Boolean {
            val actions = node.actionList
            // Left or right decides at once, and up or down rules a node out before its class is
            // looked at.
            if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT) ||
                actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)) return true
            if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP) ||
                actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)) return false
            // a node saying nothing about its way is judged by its class
            val className = node.className?.toString() ?: return false
            // Class names match by substring, so any name containing HorizontalScrollView or Pager
            // counts.
            return className.contains("HorizontalScrollView") ||
                className.contains("ViewPager") || className.contains("Pager")
        }

        /** Every visible sideways scrollable in the app windows, touching [area] if one is given. */
        private fun sidewaysNodes(service: ScreenshotAccessibilityService,
                area: Rect?): List<AccessibilityNodeInfo> {
            val found = ArrayList<AccessibilityNodeInfo>()
            var budget = MAX_NODES
            fun walk(node: AccessibilityNodeInfo, depth: Int) {
                // The same budget and depth limits as findScrollRegion's walk, counted separately
                // for this walk.
                if (budget-- <= 0) return
                if (node.isScrollable && node.isVisibleToUser && scrollsSideways(node)) {
                    val bounds = Rect()
                    node.getBoundsInScreen(bounds)
                    // Rect.intersects needs a real overlap; with no area every sideways node is
                    // kept.
                    if (area == null || Rect.intersects(bounds, area)) found.add(node)
                }
                if (depth < MAX_DEPTH) for (i in 0 until node.childCount) {
                    if (budget <= 0) break
                    node.getChild(i)?.let { walk(it, depth + 1) }
                }
            }
            for (window in service.appWindows()) {
                val root = window.root ?: continue
                walk(root, 0)
            }
            return found
        }
    }

    /** How a step ended. */
    enum class Outcome {
        /** The picture was started or grew. */
        EXTENDED,
        UNSURE,
        /** The list is at its end this way. */
        END,
        /** Nothing moved. */
        STILL,
        /** Nothing moved twice, and the screen shows nothing to scroll. */
        BLOCKED,
        /** The picture is too big to grow further. */
        TOO_LONG,
        /** A shot, the gesture or the join failed. */
        FAILED,
    }

    /** A scrollable found on screen: its bounds, which ways it can scroll, and what it is. */
    internal class Region(val bounds: Rect, val canGoDown: Boolean, val canGoUp: Boolean,
        val source: String, val node: AccessibilityNodeInfo? = null) {
        /**
         * Any way other than DOWN is read as UP.
         */
        fun canGo(way: Direction): Boolean = if (way == Direction.DOWN) canGoDown else canGoUp
    }

    enum class Direction { DOWN, UP }
}
