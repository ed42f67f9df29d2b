/*
 * Builds a long screenshot by dragging a scrollable in the app windows and joining each fresh shot
 * onto a growing ScrollPicture. For a whole-screen capture, step takes the first shot and starts
 * the picture; beginAndStep does the same for an area. Each later step goes through scroll and
 * scrollOnce: they find a region in the accessibility tree, dispatch a two-part drag, wait, and
 * shoot. Signatures and joins run on the single worker thread, and starting and committing run on
 * the ui thread. The drag counters filled by noteScrolled, endedWays, ownSettingsOf and the cached
 * turned bitmap are shared across these hops, and most hops check alive before going on. With an
 * area, frames are turned 90° so that sideways growth runs lengthways, and getBitmap turns them
 * back.
 */
package eu.belnevik.circletoshare.capture;

import app.card.ScrollshotUtil;

import app.chips.SnapBounds;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * One capture that keeps growing.
 *
 * It owns a [ScrollPicture] — the page growing on the worker — and drives a scrollable found in
 * the app window: it gestures into the scrollable, waits for the view to settle, shoots, and gives
 * the fresh shot to the picture to join.
 */
public final class ScrollCapture {

    /**
     * The last CREEP_PX of each drag take CREEP_MS, so the finger is almost still when it lifts.
     */
    private static final long CREEP_MS = 250L;
    private static final float CREEP_PX = 6f;
    /**
     * Duration of the main press stroke, from the start point to the creep point.
     */
    private static final long DRAG_MS = 450L;

    /** A node walk that saw no more nodes than this found nothing to scroll. */
    private static final int HIDDEN_NODES = 3;

    /**
     * MAX_AREAS caps the sideways areas offered to the user. MAX_DEPTH and MAX_NODES bound each
     * node walk: the node budget is shared by every window of one walk.
     */
    private static final int MAX_AREAS = 8;
    private static final int MAX_DEPTH = 25;
    private static final int MAX_NODES = 400;

    /** A step shorter than this ends the direction. */
    private static final int MIN_TRAVEL_PX = 48;

    /** Where the retry goes: a shift along the drag and a spot across it, as parts of the region. */
    private static final float RETRY_SHIFT = 0.12f;
    /**
     * Across spot on a retry, as a part of the region's width (its height for an area). For a
     * region 1080 wide starting at 0, the retry drags at x=270 instead of the centre at 540.
     */
    private static final float RETRY_X = 0.25f;

    /** The wait after a drag before the shot. */
    private static final long SETTLE_MS = 350L;

    /** A region lower than this part of the screen is not trusted on a retry. */
    private static final float SMALL_REGION = 0.6f;

    /**
     * Log tag for every capture-more trace line.
     */
    private static final String TAG = "CircleToShare";

    /**
     * Holds the static helpers: the node walks for sideways scrollables, display bounds and the
     * mapping between screen and picture coordinates.
     */
    public static final Companion Companion = new Companion();

    /**
     * A single static thread, so signature and join work for every capture runs one job at a time
     * and in order, off the ui thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "capture-more"));

    /**
     * Smallest gap kept between screenshots in shoot: 400 ms on API 31 and later, 1100 ms before.
     */
    private static final long SHOT_INTERVAL_MS = Build.VERSION.SDK_INT >= 31 ? 400L : 1100L;

    // 4096 and 8192 are scroll forward and scroll backward.
    private static final Set<Integer> SCROLL_ACTION_IDS = SetsKt.setOf(4096, 8192,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId(),
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId(),
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId(),
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId());

    /**
     * Results handed to onDone. In this class, END marks a direction as ended, STILL makes scroll
     * try once more from another spot, BLOCKED means nothing on screen scrolls, TOO_LONG means the
     * size limit was hit, and FAILED means a gesture, shot, signature or join failed. Other values
     * reach callers through picture.commit.
     */
    public enum Outcome {
        EXTENDED, UNSURE, END, STILL, BLOCKED, TOO_LONG, FAILED;

        /**
         * Built once from values(), so getEntries hands out the same list every time.
         */
        private static final EnumEntries<Outcome> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Outcome> getEntries() {
            return ENTRIES;
        }
    }

    /**
     * The way a capture can grow. For an area grown sideways, down stands for right and up for left.
     */
    public enum Direction {
        DOWN, UP;

        private static final EnumEntries<Direction> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Direction> getEntries() {
            return ENTRIES;
        }
    }

    /**
     * Source of gestures, screenshots, app windows and SharedPreferences; its ui Handler runs
     * every callback, including gesture results.
     */
    private final ScreenshotAccessibilityService service;
    private final Handler ui;

    /**
     * The growing page. It is given removesHandles as a callback, so it can ask for the current
     * per-app setting.
     */
    private final ScrollPicture picture;

    /**
     * Null for a whole-screen vertical capture. Otherwise it is the screen rectangle grown
     * sideways.
     */
    private final Rect area;

    /**
     * Filled by scroll and scrollOnce when a way ends, and with both ways on BLOCKED. getEnded
     * hands out this live set.
     */
    private final HashSet<Direction> endedWays = new HashSet<>();

    /**
     * Both are reset to zero just before each drag and then fed by noteScrolled. scrolledBy
     * becomes the reported distance given to the join.
     */
    private int scrollEvents, scrolledBy;

    /**
     * Package whose own settings apply, or null for the settings of every app. It is set when the
     * first shot is taken.
     */
    private volatile String ownSettingsOf;

    /**
     * Node and scrollable counts from the last findScrollRegion walk. scroll uses them to tell a
     * screen where nothing scrolls.
     */
    private int lastWalkNodes, lastWalkScrollables;

    /** The last grown bitmap and its copy turned back to the screen. */
    private volatile Pair<Bitmap, Bitmap> shown;

    /**
     * A scrollable picked for a drag: its screen bounds, the ways it says it can still go, a
     * class-and-package label for the log, and its node. For a sideways region, canGoDown holds
     * right and canGoUp holds left.
     */
    public static final class Region {
        private final Rect bounds;
        private final boolean canGoDown;
        private final boolean canGoUp;
        private final String source;
        private final AccessibilityNodeInfo node;

        /** Which way this scrollable says it can still go. */
        public boolean canGo(Direction way) {
            return way == Direction.DOWN ? canGoDown : canGoUp;
        }

        /**
         * Builds a Region that has no node behind it.
         */
        public Region(Rect bounds, boolean canGoDown, boolean canGoUp, String source) {
            this(bounds, canGoDown, canGoUp, source, null);
        }

        public Region(Rect bounds, boolean canGoDown, boolean canGoUp, String source, AccessibilityNodeInfo node) {
            this.bounds = bounds;
            this.canGoDown = canGoDown;
            this.canGoUp = canGoUp;
            this.source = source;
            this.node = node;
        }

        public Rect getBounds() {
            return bounds;
        }

        public boolean getCanGoDown() {
            return canGoDown;
        }

        public boolean getCanGoUp() {
            return canGoUp;
        }

        public AccessibilityNodeInfo getNode() {
            return node;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * A capture of the whole screen, or, with an area, of that area grown sideways.
     */
    public ScrollCapture(ScreenshotAccessibilityService service, Handler ui, Rect area) {
        this.service = service;
        this.ui = ui;
        this.area = area;
        picture = new ScrollPicture(() -> removesHandles());
    }

    /**
     * The app that has its own capture settings: the one owning the scrollable on screen, or else
     * the app in front, when it is among the apps with settings of their own.
     */
    private String appWithOwnSettings() {
        // Reads the "cts" preferences in private mode (0); "scrollshot_apps" lists the packages
        // that have settings of their own.
        Context context = service;
        Set<String> stored = context.getSharedPreferences("cts", 0)
                .getStringSet("scrollshot_apps", Collections.emptySet());
        HashSet<String> apps = new HashSet<>(stored != null ? stored : Collections.<String>emptySet());
        // With no app on the list there is nothing to match, so the node walk is skipped.
        if (apps.isEmpty()) return null;

        // Walks for vertical scrollables even when an area is captured, which also updates the
        // last-walk counts. The package of the found node wins over the front app.
        Region region = findScrollRegion(displayBounds());
        AccessibilityNodeInfo node = region != null ? region.getNode() : null;
        CharSequence packageName = node != null ? node.getPackageName() : null;
        String behindSpot = packageName != null ? packageName.toString() : null;
        String top = behindSpot != null ? behindSpot : service.frontAppPackage();
        return top != null && apps.contains(top) ? top : null;
    }

    public ScrollCapture(ScreenshotAccessibilityService service, Handler ui) {
        this(service, ui, null);
    }

    /**
     * Takes the first shot of an area and starts the picture with it.
     */
    private void begin(Function0<Boolean> alive, Function1<? super Outcome, Unit> onDone) {
        // begin is only for area captures, and only before any picture exists.
        if (area == null)
            throw new IllegalStateException("Check failed.");
        if (getBitmap() != null)
            throw new IllegalStateException("Check failed.");

        // Fixes the settings owner before the first shot, so every later step reads the same
        // per-app keys.
        ownSettingsOf = appWithOwnSettings();
        shoot(alive, bitmap -> {
            // frameOf gives null when the area no longer lies in the shot; that counts as a failed
            // start.
            Bitmap frame = bitmap != null ? frameOf(bitmap) : null;
            if (frame == null) {
                onDone.invoke(Outcome.FAILED);
                return Unit.INSTANCE;
            }
            // The signature is taken on the worker; any Throwable counts as no signature and ends
            // in FAILED. A good first frame is turned once here, so getBitmap can use the cached
            // copy.
            worker.execute(() -> {
                FrameSignature found;
                try {
                    found = picture.signatureOf(frame);
                } catch (Throwable e) {
                    found = null;
                }
                FrameSignature signature = found;
                if (signature != null) {
                    showable(frame);
                }
                ui.post(() -> {
                    // A capture that is no longer alive gets no callback at all.
                    if (!alive.invoke()) return;
                    if (signature == null) {
                        onDone.invoke(Outcome.FAILED);
                        return;
                    }
                    // No snap elements for an area; elementsOnScreen would give null for one
                    // anyway.
                    picture.start(frame, signature, null);
                    onDone.invoke(Outcome.EXTENDED);
                });
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Starts the capture and, once started, grows it a step.
     */
    public void beginAndStep(Direction going, Function0<Boolean> alive, Function1<? super Outcome, Unit> onDone) {
        // The step runs only once the start has reported EXTENDED; any other start result goes
        // straight to onDone.
        begin(alive, begun -> {
            if (begun != Outcome.EXTENDED) {
                onDone.invoke(begun);
            } else {
                step(going, alive, onDone);
            }
            return Unit.INSTANCE;
        });
    }

    private Rect displayBounds() {
        return Companion.displayBounds(service);
    }

    /**
     * Drags from [from] to [creep], then creeps slowly on to [to] so the list stops without
     * flinging. Sideways drags swap the axes.
     */
    private void drag(float across, float from, float creep, float to, boolean sideways,
            Function1<? super Boolean, Unit> onDone) {
        // The first stroke asks to continue (true), so the finger stays down at the creep point.
        // hold continues it and lifts (false). hold is dispatched only once press completes, and
        // each failing path reports false.
        GestureDescription.StrokeDescription press = new GestureDescription.StrokeDescription(
                dragLine(sideways, across, from, creep), 0L, DRAG_MS, true);
        GestureDescription.StrokeDescription hold = press.continueStroke(
                dragLine(sideways, across, creep, to), 0L, CREEP_MS, false);
        AccessibilityService.GestureResultCallback lifted = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                onDone.invoke(Boolean.FALSE);
            }

            @Override
            public void onCompleted(GestureDescription description) {
                onDone.invoke(Boolean.TRUE);
            }
        };
        AccessibilityService.GestureResultCallback pressed = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription description) {
                // A rejected dispatch gets no callback from the system, so false is reported here
                // at once.
                if (!service.dispatchGesture(new GestureDescription.Builder().addStroke(hold).build(), lifted, ui)) {
                    onDone.invoke(Boolean.FALSE);
                }
            }

            @Override
            public void onCancelled(GestureDescription description) {
                onDone.invoke(Boolean.FALSE);
            }
        };
        // Same reasoning for the first stroke: a rejected dispatch ends the drag with false.
        if (!service.dispatchGesture(new GestureDescription.Builder().addStroke(press).build(), pressed, ui)) {
            onDone.invoke(Boolean.FALSE);
        }
    }

    /**
     * One straight line between two points on the drag axis, at a fixed across position.
     */
    private static Path dragLine(boolean sideways, float across, float from, float to) {
        Path path = new Path();
        Pair<Float, Float> start = dragPoint(sideways, across, from);
        path.moveTo(start.getFirst(), start.getSecond());
        Pair<Float, Float> end = dragPoint(sideways, across, to);
        path.lineTo(end.getFirst(), end.getSecond());
        return path;
    }

    /**
     * Maps (across, along) to (x, y). A sideways drag runs along x, so along becomes x and across
     * becomes y.
     */
    private static Pair<Float, Float> dragPoint(boolean sideways, float across, float along) {
        if (sideways) {
            return new Pair<>(along, across);
        }
        return new Pair<>(across, along);
    }

    /**
     * The content bounds on screen, scaled to the shot, when snapping to content is on; null when
     * it is off or an area is captured.
     */
    private List<int[]> elementsOnScreen(Bitmap bitmap) {
        // Snapping to content only applies to whole-screen captures.
        if (area != null) return null;
        Context context = service;
        String app = ownSettingsOf;
        SharedPreferences prefs = context.getSharedPreferences("cts", 0);
        // The global switch defaults to off. An app's own "snap" key is read only when that app is
        // on the list, and it falls back to the global value. For example, global off and the
        // app's key on gives snapping.
        boolean snapAll = prefs.getBoolean("snap_to_content", false);
        String key = null;
        if (app != null) {
            Set<String> apps = prefs.getStringSet("scrollshot_apps", null);
            if (apps != null && apps.contains(app)) {
                key = ScrollshotUtil.appKey(app, "snap");
            }
        }
        if (!(key != null ? prefs.getBoolean(key, snapAll) : snapAll)) return null;

        SnapBounds snap = service.collectSnapBounds();
        // Snapping is on but no bounds were collected: an empty list, not null.
        if (snap == null) return Collections.emptyList();
        // Scales from the snap's coordinate space to the shot. A shot 540 wide with a snap width
        // of 1080 gives 0.5, so a left of 200 becomes 100; casts truncate.
        float scaleX = (float) bitmap.getWidth() / snap.width;
        float scaleY = (float) bitmap.getHeight() / snap.height;
        ArrayList<int[]> out = new ArrayList<>();
        for (Rect rect : snap.rects) {
            out.add(new int[]{
                    (int) (rect.left * scaleX),
                    (int) (rect.top * scaleY),
                    (int) (rect.right * scaleX),
                    (int) (rect.bottom * scaleY)});
        }
        return out;
    }

    /**
     * The largest vertically scrolling node in the app windows that covers at least a quarter of
     * the display's height. A walk that ran out of nodes lets both ways go.
     */
    private Region findScrollRegion(Rect display) {
        // One-element arrays act as mutable out-parameters, shared by the recursive walk.
        final Rect[] regionRect = new Rect[1];
        final AccessibilityNodeInfo[] regionNode = new AccessibilityNodeInfo[1];
        final String[] regionSource = new String[]{""};
        final boolean[] canDown = new boolean[1];
        final boolean[] canUp = new boolean[1];
        final int[] scrollables = new int[1];
        // One budget of MAX_NODES covers all windows together, so the visited count is MAX_NODES
        // minus what is left.
        int[] budget = new int[]{MAX_NODES};
        int windows = 0;
        for (AccessibilityWindowInfo window : service.appWindows()) {
            windows++;
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null)
                findScrollRegionWalk(budget, scrollables, display,
                        canDown, canUp, regionRect, regionNode, regionSource, root, 0);
        }
        Log.d(TAG, "capture more: " + windows + " app windows, " + scrollables[0]
                + " scrollables, " + (MAX_NODES - budget[0]) + " nodes visited");
        lastWalkNodes = MAX_NODES - budget[0];
        lastWalkScrollables = scrollables[0];
        if (regionRect[0] == null) return null;
        // A budget at or below zero means the walk stopped early. Scrollables may have gone
        // unseen, so both ways are allowed.
        return new Region(regionRect[0], canDown[0] || budget[0] <= 0, canUp[0] || budget[0] <= 0,
                regionSource[0], regionNode[0]);
    }

    private void findScrollRegionWalk(int[] budget, int[] scrollables, Rect display, boolean[] canDown,
            boolean[] canUp, Rect[] regionRect, AccessibilityNodeInfo[] regionNode, String[] regionSource,
            AccessibilityNodeInfo node, int depth) {
        // Checked before the decrement, so once it is spent the budget drops below zero and every
        // deeper call returns at once.
        if (budget[0]-- <= 0) return;
        // Only visible, scrollable nodes that scrollsVertically accepts are counted and logged;
        // their children are walked either way.
        if (node.isScrollable() && node.isVisibleToUser() && scrollsVertically(node)) {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            scrollables[0]++;
            CharSequence className = node.getClassName();
            List<Integer> scrollActions = new ArrayList<>();
            for (AccessibilityNodeInfo.AccessibilityAction action : node.getActionList()) {
                if (SCROLL_ACTION_IDS.contains(action.getId())) {
                    scrollActions.add(action.getId());
                }
            }
            // isGranularScrollingSupported exists only from API 35, so older devices log nothing
            // for it.
            String granular = Build.VERSION.SDK_INT >= 35 ? " granular=" + node.isGranularScrollingSupported() : "";
            Log.d(TAG, "capture more:   scrollable " + className + " " + rect + " depth=" + depth
                    + " actions=" + scrollActions + granular);
            // intersect clips rect to the display in place, so the stored bounds are the visible
            // part. It must be at least a quarter of the display high: 600 px on a 2400 px
            // display.
            if (rect.intersect(display) && rect.height() >= display.height() / 4) {
                List<AccessibilityNodeInfo.AccessibilityAction> actions = node.getActionList();
                if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                        || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)) {
                    // canDown and canUp are ORed over every qualifying scrollable, not only the
                    // one finally chosen.
                    canDown[0] = true;
                }
                if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                        || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)) {
                    canUp[0] = true;
                }
                Rect best = regionRect[0];
                // The largest visible area wins. On a tie, the node found first is kept.
                if (best == null || rect.height() * rect.width() > best.height() * best.width()) {
                    regionRect[0] = rect;
                    regionNode[0] = node;
                    regionSource[0] = node.getClassName() + " in " + node.getPackageName();
                }
            }
        }
        if (depth < MAX_DEPTH) {
            for (int i = 0, count = node.getChildCount(); i < count && budget[0] > 0; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    findScrollRegionWalk(budget, scrollables, display, canDown, canUp,
                            regionRect, regionNode, regionSource, child, depth + 1);
                }
            }
        }
    }

    /**
     * The sideways scrollable that shows the most of itself inside [area].
     */
    private Region findSidewaysRegion(Rect area) {
        // chosenArea starts at 0, so a node with no visible overlap with area is never chosen.
        Rect chosenRect = null;
        AccessibilityNodeInfo chosenNode = null;
        long chosenArea = 0;
        for (AccessibilityNodeInfo node : Companion.sidewaysNodes(service, area)) {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            Rect visible = new Rect(rect);
            // visible is a copy, so the region keeps the node's full bounds while its area decides
            // the choice.
            long visibleArea = visible.intersect(area) ? (long) visible.width() * visible.height() : 0;
            if (visibleArea > chosenArea) {
                chosenArea = visibleArea;
                chosenNode = node;
                chosenRect = rect;
            }
        }
        if (chosenNode == null) return null;
        List<AccessibilityNodeInfo.AccessibilityAction> actions = chosenNode.getActionList();
        // Nodes without left and right actions tell their ways through forward and backward.
        boolean pos = actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)
                || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT);
        // canRight reads ACTION_SCROLL_RIGHT when left or right actions exist, and otherwise falls
        // back to ACTION_SCROLL_FORWARD; canLeft works the same way with BACKWARD.
        boolean canRight = pos
                ? actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)
                : actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        boolean canLeft = pos
                ? actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
                : actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        Log.d(TAG, "capture more: sideways list " + chosenNode.getClassName() + " " + chosenRect
                + " right=" + canRight + " left=" + canLeft);
        // The region maps right to canGoDown and left to canGoUp.
        return new Region(chosenRect, canRight, canLeft,
                chosenNode.getClassName() + " in " + chosenNode.getPackageName(), chosenNode);
    }

    /**
     * The shot cut to what is grown: the whole shot, or, for an area, the area turned by 90° so
     * that it grows lengthways. Null when the area is no longer in the shot.
     */
    private Bitmap frameOf(Bitmap bitmap) {
        if (area == null) return bitmap;
        // Maps the area from screen to shot coordinates, then clips it to the bitmap. An empty
        // result means the area has left the shot.
        Rect rect = Companion.toPicture(area, displayBounds(), bitmap);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || rect.isEmpty())
            return null;

        Bitmap cut = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        // Turning by 90° makes the area's width the frame's height. An area 1000 wide and 300 high
        // becomes a frame 300 wide and 1000 high, which the picture grows lengthways.
        return turned(cut, 90.0f);
    }

    /**
     * Grows the capture a step, taking the first shot when there is none yet.
     */
    public void step(Direction going, Function0<Boolean> alive, Function1<? super Outcome, Unit> onDone) {
        // Once a picture exists, a step is just one more scroll.
        if (getBitmap() != null) {
            scroll(going, alive, onDone);
            return;
        } else {
            // Fixed at the first shot; the log then records which settings this capture uses.
            ownSettingsOf = appWithOwnSettings();
            String forWhom = ownSettingsOf;
            Log.d(TAG, "capture more: settings of " + (forWhom != null ? forWhom : "every app")
                    + ": step " + ScrollshotUtil.getCaptureStep(service, ownSettingsOf)
                    + "% (sideways " + ScrollshotUtil.getCaptureStepSideways(service, ownSettingsOf)
                    + "%), handles removed " + ScrollshotUtil.getHandlesEnabled(service, ownSettingsOf)
                    + ", snap " + ScrollshotUtil.getSnapToContent(service, ownSettingsOf));
        }
        shoot(alive, bitmap -> {
            Bitmap frame = bitmap != null ? frameOf(bitmap) : null;
            if (frame == null) {
                onDone.invoke(Outcome.FAILED);
                return Unit.INSTANCE;
            }
            // Snap elements are taken on the ui thread from the same screen as the frame, before
            // the worker computes the signature.
            List<int[]> elements = elementsOnScreen(frame);
            worker.execute(() -> {
                FrameSignature found;
                try {
                    found = picture.signatureOf(frame);
                } catch (Throwable e) {
                    found = null;
                }
                FrameSignature signature = found;
                ui.post(() -> {
                    if (!alive.invoke()) return;
                    if (signature == null) {
                        onDone.invoke(Outcome.FAILED);
                        return;
                    }
                    // The first frame starts the picture, and the same call goes on to the first
                    // scroll.
                    picture.start(frame, signature, elements);
                    scroll(going, alive, onDone);
                });
            });
            return Unit.INSTANCE;
        });
    }

    private void scroll(Direction direction, Function0<Boolean> alive, Function1<? super Outcome, Unit> onDone) {
        // A capture keeps the direction it started with.
        Direction before = getDirection();
        // Once the picture has a direction, a step the other way reports END without adding to
        // endedWays.
        if (before != null && before != direction) {
            onDone.invoke(Outcome.END);
            return;
        }

        // An area uses the sideways region inside it; the whole screen uses the largest vertical
        // one.
        Region region = area != null ? findSidewaysRegion(area) : findScrollRegion(displayBounds());
        Direction opposite = direction == Direction.DOWN ? Direction.UP : Direction.DOWN;
        // The list's word on its end only counts when it can go the other way.
        if (region != null && !region.canGo(direction) && region.canGo(opposite)) {
            // A list that says it can go neither way proves nothing here, and the drag is still
            // tried.
            Log.d(TAG, "capture more: the list says it is at its end going " + direction);
            endedWays.add(direction);
            onDone.invoke(Outcome.END);
            return;
        }

        // Going up on the screen needs something that says it can go up.
        if (area == null && direction == Direction.UP && (region == null || !region.getCanGoUp())) {
            // Going down with no region at all still drags, across the content between the system
            // bars.
            Log.d(TAG, "capture more: nothing on screen says it can go up");
            endedWays.add(direction);
            onDone.invoke(Outcome.END);
            return;
        }

        // The first attempt uses the region found here. On STILL the retry passes regionGiven
        // false, so scrollOnce walks again and may fall back to the content rectangle.
        scrollOnce(direction, 0, region, true, alive, outcome -> {
            if (outcome != Outcome.STILL) {
                onDone.invoke(outcome);
                return Unit.INSTANCE;
            }

            Log.d(TAG, "capture more: nothing moved going " + direction + ", once more from another spot");
            scrollOnce(direction, 1, null, false, alive, again -> {
                // The counts come from the retry's own walk. A walk that saw at most 3 nodes and
                // no scrollables means the tree shows nothing to scroll, so both ways end with
                // BLOCKED.
                boolean quiet = area == null && lastWalkNodes <= HIDDEN_NODES && lastWalkScrollables == 0;
                if (again == Outcome.STILL && quiet) {
                    // Nothing on screen can be scrolled at all: no way can go.
                    endedWays.addAll(Direction.getEntries());
                    again = Outcome.BLOCKED;
                }
                onDone.invoke(again);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private void scrollOnce(Direction direction, int attempt, Region region, boolean regionGiven,
            Function0<Boolean> alive, Function1<? super Outcome, Unit> onDone) {
        // No picture yet means nothing to grow onto.
        Bitmap bitmap = picture.getBitmap();
        if (bitmap == null) {
            onDone.invoke(Outcome.FAILED);
            return;
        }

        // getMaximumWindowMetrics needs API 30. The bars are read ignoring visibility, so hidden
        // bars still count.
        WindowMetrics metrics = service.getSystemService(WindowManager.class).getMaximumWindowMetrics();
        Rect display = displayBounds();
        Insets bars = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        // Display minus the top and bottom system bars, used when no trusted region is found.
        Rect content = new Rect(0, bars.top, display.width(), display.height() - bars.bottom);

        // A retry does not trust a small region; it drags across the content between the bars.
        Region use = regionGiven ? region
                : area != null ? findSidewaysRegion(area) : findScrollRegion(display);
        // With a 2400 px display, a region lower than 1440 px counts as small.
        boolean degenerate = use == null
                || use.getBounds().height() < display.height() * SMALL_REGION;
        // An area always uses itself. Otherwise the content is used on a retry with a small or
        // missing region, or when no region exists at all; in every other case the region's bounds
        // are used, even a small one on the first attempt.
        Rect rect = area != null ? area
                : attempt > 0 && degenerate || use == null
                ? content
                : use.getBounds();

        // An area is grown sideways: its steps run along its width.
        int side = area != null ? rect.width() : rect.height();

        // per is a percent of the side. A side of 1800 at 50% gives a step of 900 screen px.
        int per = area != null ? ScrollshotUtil.getCaptureStepSideways(service, ownSettingsOf)
                : ScrollshotUtil.getCaptureStep(service, ownSettingsOf);
        int step = (int) (side * (per / 100f));
        // Screen px to picture px. For a frame height of 1200 on a 2400 px display, ratio is 0.5.
        // An area uses its width, because its frames are turned.
        float ratio = picture.getFrameHeight() / (float) (area != null ? area.width() : display.height());
        // The picture must not grow past 96 MiB of pixels.
        if (picture.getFull() || (long) (step * ratio + bitmap.getHeight()) * bitmap.getWidth() * 4
                > 100663296L) {
            onDone.invoke(Outcome.TOO_LONG);
            return;
        }

        // Checked in screen px: 2% of a 2000 px side is 40, so the way ends.
        if (step < MIN_TRAVEL_PX) {
            endedWays.add(direction);
            onDone.invoke(Outcome.END);
            return;
        }

        // DOWN drags the finger toward the top (negative), which reveals content below; for an
        // area it drags toward the left.
        int sign = direction == Direction.DOWN ? -1 : 1;

        float across, center;
        if (area != null) {
            // Across is normally the centre; a retry moves it to RETRY_X of the rect's height for
            // an area, or of its width otherwise.
            across = attempt == 0 ? rect.exactCenterY() : rect.top + rect.height() * RETRY_X;
            center = rect.exactCenterX();
        } else {
            across = attempt == 0 ? rect.exactCenterX() : rect.left + rect.width() * RETRY_X;
            center = rect.exactCenterY();
        }

        float travel = sign * step;
        // The drag is centred on the rect, and a retry shifts it by RETRY_SHIFT of the side. For
        // DOWN in a rect from 200 to 2000 (centre 1100) with a step of 900: from 1550 to 650,
        // creep at 656. The retry shift is -216, giving 1334 to 434.
        float fromAlong = center + (attempt == 0 ? 0 : side * sign * RETRY_SHIFT) - travel / 2;
        float toAlong = fromAlong + travel;
        String axis = (area != null ? "y=" : "x=") + across + (area != null ? " x" : " y");
        Log.d(TAG, "capture more: going " + direction + ", drag " + axis + "=" + fromAlong + ".." + toAlong
                + " in " + rect + " (" + (use != null ? use.getSource() : "no scrollable found: screen") + ")");
        // Reset so that only scrolls reported during this drag are counted.
        scrollEvents = 0;
        scrolledBy = 0;
        float creepAlong = toAlong - sign * CREEP_PX;
        boolean across2 = area != null;
        drag(across, fromAlong, creepAlong, toAlong, across2, completed -> {
            Log.d(TAG, "capture more: drag " + (completed ? "completed" : "cancelled") + ", app reported "
                    + scrollEvents + " scrolls by " + scrolledBy + " px so far");
            // A capture that has ended drops the step without calling onDone.
            if (!alive.invoke()) return Unit.INSTANCE;
            if (!completed) {
                onDone.invoke(Outcome.FAILED);
                return Unit.INSTANCE;
            }
            // The list gets SETTLE_MS to stop before the shot; shoot may add its own wait for the
            // screenshot interval.
            ui.postDelayed(() -> {
                if (!alive.invoke()) return;
                shoot(alive, shot -> {
                    Bitmap frame = shot != null ? frameOf(shot) : null;
                    if (frame == null) {
                        onDone.invoke(Outcome.FAILED);
                        return Unit.INSTANCE;
                    }
                    // Part of the drag is taken up by touch slop before the content moves, so it
                    // is left out of the expected distance.
                    int slop = ViewConfiguration.get(service).getScaledTouchSlop();
                    // How far the drag should have moved the picture, and how far the app said it did.
                    int expected = area != null && use == null ? picture.getFrameHeight()
                            : (int) ((step - slop) * ratio);
                    // The app's own total, made positive and scaled to picture px.
                    int reported = (int) (Math.abs(scrolledBy) * ratio);
                    List<int[]> elements = elementsOnScreen(frame);
                    // In picture px: the height above the scrolled rect (at least the top bar) and
                    // the bottom bar's height. For bars.top 80, rect.top 200 and ratio 0.5, top is
                    // 100. Both are zero for an area.
                    int top = area == null ? (int) (Math.max(bars.top, rect.top) * ratio) : 0;
                    int bottom = area == null ? (int) (bars.bottom * ratio) : 0;
                    worker.execute(() -> {
                        if (!alive.invoke()) return;
                        ScrollPicture.Joined joined;
                        try {
                            // The join and the turned copy both run on the worker; any Throwable
                            // becomes FAILED on the ui thread.
                            joined = picture.join(direction, frame, expected, reported, top, bottom);
                            Bitmap grown = joined.getBitmap();
                            if (grown != null) {
                                showable(grown);
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "capture more: join failed", e);
                            joined = null;
                        }
                        ScrollPicture.Joined result = joined;
                        ui.post(() -> {
                            if (!alive.invoke()) return;
                            if (result == null) {
                                onDone.invoke(Outcome.FAILED);
                                return;
                            }
                            // commit runs on the ui thread and turns the join into the outcome of
                            // this step.
                            onDone.invoke(picture.commit(direction, result, elements));
                        });
                    });
                    return Unit.INSTANCE;
                });
            }, SETTLE_MS);
            return Unit.INSTANCE;
        });
    }

    /**
     * Up or down actions make a node vertical. Without them, it is vertical unless it has left or
     * right, so a node with only forward or backward counts as vertical.
     */
    private boolean scrollsVertically(AccessibilityNodeInfo node) {
        List<AccessibilityNodeInfo.AccessibilityAction> actions = node.getActionList();
        return actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)
                || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)
                || !actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
                && !actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT);
    }

    /**
     * Whether the picture removes the floating handles: never for an area, else as the settings of
     * the app, or of every app, say.
     */
    private boolean removesHandles() {
        // Area captures never remove handles.
        if (area != null) return false;
        Context context = service;
        String app = ownSettingsOf;
        SharedPreferences prefs = context.getSharedPreferences("cts", 0);
        // Handles are removed by default. An app on the list can override this with its own
        // "handles" key, which falls back to the global value.
        boolean removeAll = prefs.getBoolean("capture_more_handles", true);
        String key = null;
        if (app != null) {
            Set<String> apps = prefs.getStringSet("scrollshot_apps", null);
            if (apps != null && apps.contains(app)) {
                key = ScrollshotUtil.appKey(app, "handles");
            }
        }
        return key != null ? prefs.getBoolean(key, removeAll) : removeAll;
    }

    /**
     * Takes a screenshot no sooner than the system allows after the last one and hands it over on
     * the ui thread while the capture is alive.
     */
    private void shoot(Function0<Boolean> alive, Function1<? super Bitmap, Unit> onShot) {
        // Time left until the interval after the last screenshot has passed. With the last shot at
        // 10,000 ms, an interval of 400 and now at 10,100, the wait is 300. A past time gives a
        // wait of 0.
        long wait = service.getLastScreenshotUptime() + SHOT_INTERVAL_MS - SystemClock.uptimeMillis();
        ui.postDelayed(() -> {
            if (!alive.invoke()) return;
            // The result is posted back to the ui thread. A null bitmap is passed on, and the
            // callers treat it as FAILED.
            service.capture(bitmap -> {
                ui.post(() -> {
                    if (alive.invoke()) {
                        onShot.invoke(bitmap);
                    }
                });
                return Unit.INSTANCE;
            });
        }, wait >= 0 ? wait : 0);
    }

    /**
     * Keeps a copy of a grown area turned back to the screen, so the ui need not turn it.
     */
    private void showable(Bitmap bitmap) {
        // Only area frames are turned; a whole-screen picture is shown as it is.
        if (area != null) {
            Bitmap frontFacing = turned(bitmap, -90.0f);
            shown = new Pair<>(bitmap, frontFacing);
        }
    }

    /**
     * The current picture, as it shows on the screen.
     */
    public Bitmap getBitmap() {
        // The cache is matched by identity, so a new picture bitmap is turned once and then reused
        // until the picture changes.
        Bitmap bitmap = picture.getBitmap();
        if (bitmap == null) return null;
        if (area == null) return bitmap;

        Pair<Bitmap, Bitmap> current = shown;
        if (current != null && current.getFirst() == bitmap) return current.getSecond();

        Bitmap frontFacing = turned(bitmap, -90.0f);
        shown = new Pair<>(bitmap, frontFacing);
        return frontFacing;
    }

    /**
     * Rotates the whole bitmap into a new one; a turn of ±90° swaps its width and height.
     */
    private Bitmap turned(Bitmap bitmap, float degrees) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, false);
        return out;
    }

    public Rect getArea() {
        return area;
    }

    public Direction getDirection() {
        return picture.getDirection();
    }

    /**
     * The directions that reached their end.
     */
    public Set<Direction> getEnded() {
        // Returns the live set, so later steps show up in it.
        return endedWays;
    }

    /**
     * Counts a scroll the app reported during a drag, and adds its amount along the capture's
     * direction unless it is unknown (-1).
     */
    public void noteScrolled(int event, int by) {
        // Counted even when the amount is unknown. With an area the first argument is summed,
        // otherwise the second.
        scrollEvents++;
        int moved = area == null ? by : event;
        if (moved != -1)
            scrolledBy += moved;
    }

    /**
     * True once the picture is taller than a single frame, meaning at least one join added rows.
     */
    public boolean getGrown() {
        Bitmap bitmap = picture.getBitmap();
        return bitmap != null && bitmap.getHeight() > picture.getFrameHeight();
    }

    /**
     * Snap bounds are taken from the picture.
     */
    public SnapBounds snapBounds() {
        return picture.snapBounds();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Left or right actions decide first, and up or down rule it out. With none of these, only
         * a class name containing one of these words counts.
         */
        private boolean scrollsSideways(AccessibilityNodeInfo node) {
            // Left and right actions say it; without any scroll direction, the class name decides.
            List<AccessibilityNodeInfo.AccessibilityAction> actions = node.getActionList();
            if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
                    || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT))
                return true;
            if (actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)
                    || actions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN))
                return false;
            CharSequence className = node.getClassName();
            String cls = className != null ? className.toString() : null;
            return cls != null && (cls.contains("HorizontalScrollView")
                    || cls.contains("ViewPager")
                    || cls.contains("Pager"));
        }

        /**
         * Every visible sideways scrollable in the app windows that meets [area], or every one when
         * [area] is null.
         */
        private List<AccessibilityNodeInfo> sidewaysNodes(ScreenshotAccessibilityService service, Rect area) {
            // One budget per call is shared across all app windows.
            ArrayList<AccessibilityNodeInfo> out = new ArrayList<>();
            int[] budget = new int[]{MAX_NODES};
            for (AccessibilityWindowInfo window : service.appWindows()) {
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null) continue;
                sidewaysWalk(budget, area, out, root, 0);
            }
            return out;
        }

        private void sidewaysWalk(int[] budget, Rect area, ArrayList<AccessibilityNodeInfo> out,
                AccessibilityNodeInfo node, int depth) {
            // Same post-decrement budget as the vertical walk.
            if (budget[0]-- <= 0) return;
            if (node.isScrollable() && node.isVisibleToUser() && scrollsSideways(node)) {
                Rect rect = new Rect();
                node.getBoundsInScreen(rect);
                // Rect.intersects leaves rect unchanged, so nodes are kept by reference with their
                // full bounds.
                if (area == null || Rect.intersects(rect, area)) {
                    out.add(node);
                }
            }
            if (depth >= MAX_DEPTH) return;
            for (int i = 0, count = node.getChildCount(); i < count && budget[0] > 0; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) sidewaysWalk(budget, area, out, child, depth + 1);
            }
        }

        public Rect displayBounds(Context context) {
            // Size of the largest window, placed at the origin.
            Rect bounds = context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            return new Rect(0, 0, bounds.width(), bounds.height());
        }

        /**
         * The sideways scrollables on screen for the user to pick among: at least a quarter of the
         * display wide and 48 dp high, largest first, at most [MAX_AREAS].
         */
        public List<Rect> findSidewaysAreas(ScreenshotAccessibilityService service) {
            // On a display 1080 wide with density 2.75, the minimum is 270 px wide and 132 px
            // high.
            Rect display = displayBounds(service);
            int minWide = display.width() / 4;
            int minHigh = (int) (48 * service.getResources().getDisplayMetrics().density);
            ArrayList<Rect> out = new ArrayList<>();
            nodesLoop:
            for (AccessibilityNodeInfo node : sidewaysNodes(service, null)) {
                Rect rect = new Rect();
                node.getBoundsInScreen(rect);
                Log.d(TAG, "capture more: sideways candidate " + node.getClassName() + " " + rect);
                // intersect clips rect to the display in place, so the size checks and the list
                // use the visible part.
                if (!rect.intersect(display) || rect.width() < minWide || rect.height() < minHigh) continue;
                if (!out.isEmpty()) {
                    for (Rect it : out) {
                        // A rect equal to one already kept is skipped, which drops nested
                        // scrollables with the same bounds.
                        if (it.equals(rect)) continue nodesLoop;
                    }
                }
                out.add(rect);
            }
            Log.d(TAG, "capture more: " + out.size() + " sideways areas");
            // Sorted by area with the largest first, using longs for the products, then cut to
            // MAX_AREAS.
            return out
                    .stream()
                    .sorted((a, b) -> Long.compare((long) b.width() * b.height(), (long) a.width() * a.height()))
                    .limit(MAX_AREAS)
                    .collect(
                    Collectors.toList());
        }

        public Set<Integer> getSCROLL_ACTION_IDS() {
            return SCROLL_ACTION_IDS;
        }

        public long getSHOT_INTERVAL_MS() {
            return SHOT_INTERVAL_MS;
        }

        /**
         * The inverse of toPicture. A picture 540 wide on a display 1080 wide gives a scale of 2;
         * the casts truncate.
         */
        public Rect toDisplay(Rect inPicture, Rect display, Bitmap picture) {
            float scaleX = (float) display.width() / picture.getWidth();
            float scaleY = (float) display.height() / picture.getHeight();
            return new Rect((int) (inPicture.left * scaleX), (int) (inPicture.top * scaleY),
                    (int) (inPicture.right * scaleX), (int) (inPicture.bottom * scaleY));
        }

        /**
         * A picture 540 wide on a display 1080 wide gives a scale of 0.5, so an area left of 301
         * becomes 150.
         */
        public Rect toPicture(Rect onDisplay, Rect display, Bitmap picture) {
            float scaleX = (float) picture.getWidth() / display.width();
            float scaleY = (float) picture.getHeight() / display.height();
            return new Rect((int) (onDisplay.left * scaleX), (int) (onDisplay.top * scaleY),
                    (int) (onDisplay.right * scaleX), (int) (onDisplay.bottom * scaleY));
        }
    }
}
