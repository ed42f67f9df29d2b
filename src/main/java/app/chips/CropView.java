/*
 * Shows a bitmap fitted into the view, or into an optional display frame, under a user zoom
 * matrix, and lets the user pick a crop rectangle over it by drawing, dragging, resizing corner
 * handles or tapping a highlighted QR code. updateImageMatrix is the hub: it rebuilds imageMatrix,
 * inverseMatrix and imageBounds, then re-derives the snap lines and QR labels, which are all
 * cached in view coordinates. onTouchEvent turns each gesture into one of three drag modes on
 * ACTION_DOWN, updates cropRect on ACTION_MOVE, and on ACTION_UP either runs a pending tap action,
 * selects a QR code, or snaps and checks the finished rectangle. Crop changes are reported through
 * the listener, and getCropRect maps the view-space rectangle back to bitmap pixels. A bitmap must
 * be set before any crop, snap or QR input has effect.
 */
package app.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.listeners.ListenerAdapter;
import app.result.CropResult;
import app.scan.QrCode;
import app.scan.ScanResultNormalizer;
import g1.a_2;
import k.x_2;
import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Everything here except getCropRect and the bitmap-space inputs works in view pixels. Each use of
 * listener casts it to ListenerAdapter, so only that type can be installed.
 */
public final class CropView extends View {
    /**
     * Collapses any run of whitespace in QR text to one space before it is measured and drawn as a
     * label.
     */
    public static final Regex WHITESPACE = new Regex("\\s+");
    /**
     * When true, drawing traces a path whose padded bounding box becomes the crop on release; when
     * false, the crop is the rectangle spanned by the down point and the current finger.
     */
    public boolean freeform = true;
    public CropListener listener;
    public Bitmap bitmap;
    /**
     * Area in view pixels that the bitmap is fitted into; null means the whole view.
     */
    public RectF displayFrame;
    /**
     * Maps bitmap pixels to view pixels: a centred fit followed by userMatrix. inverseMatrix is
     * its inverse and is used only to turn cropRect back into bitmap pixels.
     */
    public final Matrix imageMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    /**
     * On-screen rectangle of the bitmap, cut to the view and empty when the two do not overlap;
     * touch points, crop edges and snap lines are all bounded by it.
     */
    public final RectF imageBounds = new RectF();
    /**
     * Current selection in view pixels; null means no crop is shown.
     */
    public RectF cropRect;
    /**
     * Copy of cropRect taken on ACTION_DOWN and restored on ACTION_CANCEL; while it is non-null,
     * the release is not recorded as the first tap of a double tap.
     */
    public RectF savedCropRect;
    public boolean savedShowLabels;
    public final Path path = new Path();
    /**
     * Together with pathMinX..pathMaxY, marks a live freeform stroke whose bounding box is grown
     * point by point as the finger moves.
     */
    public boolean hasPath;
    public float pathMinX;
    public float pathMinY;
    public float pathMaxX;
    public float pathMaxY;
    public DragMode dragMode = DragMode.NONE;
    /**
     * Corner being resized, 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; -1 when no
     * corner is held.
     */
    public int handleIndex = -1;
    public float downX;
    public float downY;
    /**
     * Offset from the finger to the crop's top-left corner, taken when a MOVING drag first passes
     * the touch slop, so the rectangle follows the finger from where it stands instead of jumping.
     */
    public float gestureStartX;
    public float gestureStartY;
    public boolean moved;
    /**
     * When true, the rest of the gesture is dropped after the pointer lookup and any freeform path
     * is cleared.
     */
    public boolean ignoreMove;
    /**
     * Action run on ACTION_UP if the finger has not moved: INSIDE reports SHARE to the overlay,
     * any other non-NONE value calls the overlay's cancel callback.
     */
    public TouchAction pendingAction = TouchAction.NONE;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Event time and down time of the last release that qualified as a lone tap on an empty view,
     * or -1; the next ACTION_DOWN checks them for a double tap and then clears them.
     */
    public long pendingTapTime = -1;
    public long pendingTapDownTime = -1;
    public float lastTapX;
    public float lastTapY;
    public final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    public final float doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
    /**
     * Down time of a gesture that cleared the crop or selected a QR code; the release of that same
     * gesture is never recorded as a tap.
     */
    public long lastDownTime = -1;
    public final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureHandler(this));
    /**
     * Half-width of the square hit box around each corner.
     */
    public final float handleTouchRadius = dpToPx(28);
    public final float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Rectangles narrower or shorter than this are discarded.
     */
    public final float minCropSize = dpToPx(24);
    public final float handleLength = dpToPx(20);
    public final float pathPadding = dpToPx(10);
    /**
     * Snap source rectangles in bitmap pixels; snapXs and snapYs hold their edges in view pixels,
     * sorted and at least 1 px apart, as snapToNearest requires.
     */
    public List<RectF> snapBounds = Collections.emptyList();
    public float[] snapXs = new float[0];
    public float[] snapYs = new float[0];
    /**
     * Largest distance an edge is pulled to a snap line, and also how far beyond imageBounds an
     * edge may lie and still become a snap line.
     */
    public final float snapDistance = dpToPx(10);
    /**
     * With snapToEdges on, a coordinate within this distance of an image edge jumps onto that
     * edge.
     */
    public final float edgeSnapDistance = dpToPx(12);
    /**
     * Snap line currently held on each axis, NaN when none; a haptic tick fires only when this
     * value changes.
     */
    public float lastSnapX = Float.NaN;
    public float lastSnapY = Float.NaN;
    public List<QrCode> qrCodes = Collections.emptyList();
    /**
     * Set on ACTION_DOWN: tapping a QR box selects it only when there is no crop or the labels are
     * already showing.
     */
    public boolean qrSelectEnabled;
    public List<QrLabel> qrLabels = Collections.emptyList();
    public final float labelPadding = dpToPx(6);
    public final float labelVerticalPadding = dpToPx(3);
    /**
     * With a crop present, QR highlights are drawn only while this is true; without a crop they
     * are always drawn.
     */
    public boolean showLabels;
    /**
     * While true, every event is consumed unchanged until ACTION_UP or ACTION_CANCEL clears it.
     */
    public boolean touchLocked;
    public float lastFocusX;
    public float lastFocusY;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint shadePaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint qrStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint qrFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF labelRect = new RectF();
    public boolean snapToEdges = true;
    /**
     * Zoom and pan applied in view space after the fit; reset on a new bitmap and by resetState.
     */
    public final Matrix userMatrix = new Matrix();
    public final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler(this));
    /**
     * Set once a second finger lands in the current gesture; such a gesture is never recorded as a
     * tap.
     */
    public boolean multiTouch;
    public a_2 onZoomChanged;

    /**
     * Converts density-independent pixels to pixels; at a density of 2.75, for example, 24 dp
     * becomes 66 px.
     */
    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public CropView(Context context) {
        super(context, null);
        // Alpha 140 of 255 darkens the area outside the crop to about 55% black.
        shadePaint.setColor(Color.argb(140, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(dpToPx(1.5f));
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStrokeWidth(dpToPx(4));
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(Color.argb(235, 255, 255, 255));
        pathPaint.setStrokeWidth(dpToPx(4));
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        qrStrokePaint.setStyle(Paint.Style.STROKE);
        qrStrokePaint.setColor(Color.argb(235, 255, 202, 40));
        qrStrokePaint.setStrokeWidth(dpToPx(2.5f));
        qrFillPaint.setStyle(Paint.Style.FILL);
        qrFillPaint.setColor(Color.argb(36, 255, 202, 40));
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setColor(Color.argb(235, 255, 202, 40));
        labelTextPaint.setColor(Color.BLACK);
        labelTextPaint.setTextSize(dpToPx(11));
        labelTextPaint.setFakeBoldText(true);

        // With quick scale off, a double tap followed by a drag does not become a zoom, so only
        // two-finger pinches reach ScaleHandler.
        scaleDetector.setQuickScaleEnabled(false);
        scaleDetector.setStylusScaleEnabled(false);
    }

    public final void setListener(CropListener listener) {
        this.listener = listener;
    }

    public final CropListener getListener() {
        return listener;
    }

    public final void setOnZoomChanged(a_2 onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }

    public final a_2 getOnZoomChanged() {
        return onZoomChanged;
    }

    public final void setFreeform(boolean freeform) {
        this.freeform = freeform;
    }

    public final void setSnapToEdges(boolean enabled) {
        snapToEdges = enabled;
    }

    public final boolean getSnapToEdges() {
        return snapToEdges;
    }

    public final boolean getFreeform() {
        return freeform;
    }

    /**
     * The alpha of the given colour is ignored; the stroke, fill and label get fixed alphas of
     * 235, 36 and 235. The brightness test weights red, green and blue by 0.299, 0.587 and 0.114.
     * For 255,202,40 this gives 76.2 + 118.6 + 4.6 = 199.4, which is at least 140, so the text is
     * black.
     */
    public final void setQrHighlightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        qrStrokePaint.setColor(Color.argb(235, red, green, blue));
        qrFillPaint.setColor(Color.argb(36, red, green, blue));
        labelBackgroundPaint.setColor(Color.argb(235, red, green, blue));
        // dark text on light highlight colors, light text otherwise
        labelTextPaint.setColor(blue * 0.114f + (green * 0.587f + red * 0.299f) >= 140 ? Color.BLACK : Color.WHITE);
        invalidate();
    }

    /**
     * A new bitmap invalidates everything tied to the old one: zoom, crop, path, snap bounds and
     * QR codes, all of which are expressed in the old bitmap's coordinates. If the view has no
     * size yet, updateImageMatrix returns early and the layout pass recomputes the matrix through
     * onSizeChanged.
     */
    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        userMatrix.reset();
        cropRect = null;
        savedCropRect = null;
        showLabels = false;
        dragMode = DragMode.NONE;
        clearPath();
        setSnapBounds(null);
        setQrCodes(Collections.emptyList());
        updateImageMatrix();
        if (listener != null) {
            ((ListenerAdapter) listener).onCropStateChanged(false);
        }
        invalidate();
    }

    /**
     * No-op when the frame is unchanged, whether both are null or both are equal. The stored value
     * is a copy, so later changes to the caller's object have no effect. A real change drops the
     * zoom and the crop, because view coordinates no longer match.
     */
    public final void setDisplayFrame(RectF displayFrame) {
        if ((displayFrame == null && this.displayFrame == null)
                || (displayFrame != null && displayFrame.equals(this.displayFrame))) {
            return;
        }
        this.displayFrame = displayFrame == null ? null : new RectF(displayFrame);
        resetState();
        invalidate();
    }

    /**
     * Takes a rectangle in bitmap pixels. The call is ignored, and the existing crop kept, when
     * computeCropRect rejects the rectangle.
     */
    public final void setCropRect(Rect rect) {
        RectF mapped = computeCropRect(rect);
        if (mapped == null) {
            return;
        }
        cropRect = mapped;
        showLabels = false;
        dragMode = DragMode.NONE;
        handleIndex = -1;
        clearPath();
        if (listener != null) {
            ((ListenerAdapter) listener).onCropStateChanged(true);
        }
        invalidate();
    }

    /**
     * Maps a bitmap-pixel rectangle into view pixels and passes each edge to x_2.d together with
     * the matching pair of imageBounds edges. Returns null without a bitmap, when the image is
     * off-screen, or when either side ends up below minCropSize.
     */
    public final RectF computeCropRect(Rect rect) {
        if (bitmap == null || imageBounds.isEmpty()) {
            return null;
        }
        RectF mapped = new RectF(rect);
        imageMatrix.mapRect(mapped);
        mapped.set(
                x_2.d(mapped.left, imageBounds.left, imageBounds.right),
                x_2.d(mapped.top, imageBounds.top, imageBounds.bottom),
                x_2.d(mapped.right, imageBounds.left, imageBounds.right),
                x_2.d(mapped.bottom, imageBounds.top, imageBounds.bottom));
        return mapped.width() < minCropSize || mapped.height() < minCropSize ? null : mapped;
    }

    /**
     * The list is stored as given; labels are rebuilt against the current matrix, so this can be
     * called before or after a zoom.
     */
    public final void setQrCodes(List<QrCode> qrCodes) {
        this.qrCodes = qrCodes;
        updateQrLabels();
        invalidate();
    }

    /**
     * searchArea width and height describe the space its rects are measured in, and each rect is
     * scaled into bitmap pixels. For a 2000×1000 bitmap and a 500×250 area, both scales are 4, so
     * a rect edge at x=10 becomes 40. Null, a missing bitmap or a non-positive size clears all
     * snap data.
     */
    public final void setSnapBounds(SnapBounds searchArea) {
        if (searchArea == null || bitmap == null || searchArea.width <= 0 || searchArea.height <= 0) {
            snapBounds = Collections.emptyList();
            snapXs = new float[0];
            snapYs = new float[0];
            return;
        }
        float scaleX = bitmap.getWidth() / (float) searchArea.width;
        float scaleY = bitmap.getHeight() / (float) searchArea.height;
        List<RectF> mapped = new ArrayList<>(searchArea.rects.size());
        for (Rect rect : searchArea.rects) {
            mapped.add(new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY));
        }
        snapBounds = mapped;
        updateSnapLines();
    }

    /**
     * Always restores the default zoom, but clears and reports the crop only when one exists, so
     * repeated calls do not send repeated notifications.
     */
    public final void resetState() {
        userMatrix.reset();
        updateImageMatrix();
        savedCropRect = null;
        savedShowLabels = false;
        if (cropRect != null) {
            cropRect = null;
            showLabels = false;
            dragMode = DragMode.NONE;
            handleIndex = -1;
            clearPath();
            if (listener != null) {
                ((ListenerAdapter) listener).onCropStateChanged(false);
            }
        }
    }

    /**
     * Maps the view-space crop back through inverseMatrix, truncates each edge to int and keeps it
     * within 0..bitmap size. For a 250 px wide bitmap, an image-space rect of (-2.5, 10.8, 300.9,
     * 200.2) becomes Rect(0, 10, 250, 200). Results of 4 px or less on either side return null.
     */
    public final Rect getCropRect() {
        RectF rect = cropRect;
        if (rect == null || bitmap == null) {
            return null;
        }

        RectF image = new RectF(rect);
        inverseMatrix.mapRect(image);

        Rect crop = new Rect(
                Math.max(0, (int) image.left),
                Math.max(0, (int) image.top),
                Math.min(bitmap.getWidth(), (int) image.right),
                Math.min(bitmap.getHeight(), (int) image.bottom)
        );
        return crop.width() > 4 && crop.height() > 4 ? crop : null;
    }

    public final Pair<Integer, Integer> getBitmapSize() {
        if (bitmap == null) {
            return null;
        }
        return new Pair<>(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The fit is computed first and userMatrix is post-concatenated, so zoom and pan act on view
     * pixels after the centred fit. Snap lines and QR labels are cached in view pixels, so they
     * must be rebuilt after every matrix change. Without a bitmap or a laid-out size, nothing is
     * changed.
     */
    public final void updateImageMatrix() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF bitmapBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF contentBounds = displayFrame != null ? displayFrame : new RectF(0, 0, getWidth(), getHeight());
        imageMatrix.setRectToRect(bitmapBounds, contentBounds, Matrix.ScaleToFit.CENTER);
        imageMatrix.postConcat(userMatrix);
        imageMatrix.mapRect(imageBounds, bitmapBounds);
        // intersect trims imageBounds to the view and returns false when they do not overlap; the
        // rect is then emptied so later isEmpty checks disable crop mapping, snapping and labels.
        if (!imageBounds.intersect(0, 0, getWidth(), getHeight())) {
            imageBounds.setEmpty();
        }
        imageMatrix.invert(inverseMatrix);
        updateSnapLines();
        updateQrLabels();
    }

    /**
     * Reads only the X scale of userMatrix, so the fit scale is excluded; after a reset this is 1.
     */
    public final float getZoom() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Sorts the list in place, then keeps a value only if it lies more than 1 px above the last
     * value kept, not the last value seen. For 5, 5.6, 6.8, 10 the result is 5, 6.8, 10: 5.6 is
     * within 1 of 5, while 6.8 is 1.8 above it.
     */
    public static float[] distinctFloats(ArrayList<Float> floats) {
        if (floats.isEmpty()) {
            return new float[0];
        }
        if (floats.size() > 1) {
            Collections.sort(floats);
        }
        List<Float> unique = new ArrayList<>(floats.size());
        for (float f : floats) {
            if (unique.isEmpty() || f - unique.get(unique.size() - 1) > 1f) {
                unique.add(f);
            }
        }
        float[] result = new float[unique.size()];
        int i = 0;
        for (float f: unique) {
            result[i++] = f;
        }
        return result;
    }

    /**
     * Maps each QR box into view pixels and chooses its label text. The trimmed, single-spaced
     * text is used if it fits inside the box with padding on both sides; otherwise "QR" is used.
     * With 12 px padding, a 70 px wide text needs 94 px, so on an 80 px box it falls back to "QR".
     * Widths are measured here once, not on each draw.
     */
    public final void updateQrLabels() {
        if (qrCodes.isEmpty() || imageBounds.isEmpty()) {
            qrLabels = Collections.emptyList();
            return;
        }
        List<QrLabel> labels = new ArrayList<>(qrCodes.size());
        for (QrCode qr : qrCodes) {
            RectF mapped = new RectF(qr.bounds);
            imageMatrix.mapRect(mapped);
            String label = WHITESPACE.replace(StringsKt.trim((CharSequence) qr.text).toString(), " ");
            float labelTextWidth = labelTextPaint.measureText(label);
            if (label.isEmpty() || !(labelPadding * 2 + labelTextWidth <= mapped.width())) {
                label = "QR";
                labelTextWidth = labelTextPaint.measureText(label);
            }
            labels.add(new QrLabel(mapped, qr, label, labelTextWidth));
        }
        this.qrLabels = labels;
    }

    /**
     * Each box is filled, then outlined with 10 dp corners. A pill with the label sits 4 dp above
     * the box, or 4 dp inside its top edge when it would start above the view.
     */
    public final void drawLabels(Canvas canvas) {
        if (qrLabels.isEmpty()) {
            return;
        }
        float radius = dpToPx(10);
        Paint.FontMetrics fontMetrics = labelTextPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float pillHeight = textHeight + labelVerticalPadding * 2;
        for (QrLabel qr : qrLabels) {
            RectF b = qr.bounds;
            canvas.drawRoundRect(b, radius, radius, qrFillPaint);
            canvas.drawRoundRect(b, radius, radius, qrStrokePaint);

            float top = b.top - pillHeight - dpToPx(4);
            if (top < 0) {
                top = b.top + dpToPx(4);
            }
            float left = b.left;
            labelRect.set(left, top, left + qr.textWidth + labelPadding * 2, top + pillHeight);

            canvas.drawRoundRect(labelRect, pillHeight / 2, pillHeight / 2, labelBackgroundPaint);
            float textX = labelRect.left + labelPadding;
            // ascent is negative, so subtracting it places the baseline so that the tallest glyphs
            // start exactly at the vertical padding.
            float textY = labelRect.top + labelVerticalPadding - fontMetrics.ascent;
            canvas.drawText(qr.text, textX, textY, labelTextPaint);
        }
    }

    /**
     * Hit area is each box grown by 8 dp on every side; when boxes overlap, the first in list
     * order wins.
     */
    public final QrCode findQrCodeAt(float x, float y) {
        float expand = dpToPx(8);
        for (QrLabel qr : qrLabels) {
            RectF b = qr.bounds;
            if (x >= b.left - expand && x <= b.right + expand && y >= b.top - expand && y <= b.bottom + expand) {
                return qr.code;
            }
        }
        return null;
    }

    /**
     * Maps every snap rectangle into view pixels and keeps each edge that lies within imageBounds
     * widened by snapDistance, so lines just outside the image can still attract an edge.
     * Horizontal and vertical edges are collected separately, then sorted and merged by
     * distinctFloats.
     */
    public final void updateSnapLines() {
        if (snapBounds.isEmpty() || imageBounds.isEmpty()) {
            snapXs = new float[0];
            snapYs = new float[0];
            return;
        }
        ArrayList<Float> xs = new ArrayList<>(snapBounds.size() * 2);
        ArrayList<Float> ys = new ArrayList<>(snapBounds.size() * 2);
        RectF mapped = new RectF();
        float left = imageBounds.left - snapDistance;
        float right = imageBounds.right + snapDistance;
        float top = imageBounds.top - snapDistance;
        float bottom = imageBounds.bottom + snapDistance;
        for (RectF bounds : snapBounds) {
            mapped.set(bounds);
            imageMatrix.mapRect(mapped);
            if (left <= mapped.left && mapped.left <= right) {
                xs.add(mapped.left);
            }
            if (left <= mapped.right && mapped.right <= right) {
                xs.add(mapped.right);
            }
            if (top <= mapped.top && mapped.top <= bottom) {
                ys.add(mapped.top);
            }
            if (top <= mapped.bottom && mapped.bottom <= bottom) {
                ys.add(mapped.bottom);
            }
        }
        snapXs = distinctFloats(xs);
        snapYs = distinctFloats(ys);
    }

    /**
     * Clearing both values makes the next snap, even onto the same line, produce a haptic tick.
     */
    public final void resetSnapValues() {
        lastSnapX = Float.NaN;
        lastSnapY = Float.NaN;
    }

    /**
     * Returns the nearest value within snapDistance, or NaN. The binary search finds the first
     * value not below the target; only it and its predecessor can be nearest. With values 100 and
     * 130, snapDistance 10 and input 124, index 1 gives 130 at distance 6 and 100 at 24 loses, so
     * the result is 130. Input 115 is 15 from both, so NaN.
     */
    public final float snapToNearest(float value, float[] values) {
        float snapValue = Float.NaN;
        if (values.length == 0) {
            return Float.NaN;
        }
        // lower bound: index of the first value not below the target
        int nearest = 0;
        int end = values.length;
        while (nearest < end) {
            int middle = (nearest + end) >>> 1;
            if (values[middle] < value) {
                nearest = middle + 1;
                continue;
            }
            end = middle;
        }
        float minDistance = snapDistance;
        if (nearest < values.length && Math.abs(values[nearest] - value) <= minDistance) {
            snapValue = values[nearest];
            minDistance = Math.abs(snapValue - value);
        }
        // The predecessor must be strictly closer, so on an exact tie the higher value, already
        // accepted with <=, is kept.
        if (nearest > 0) {
            --nearest;
            if (Math.abs(values[nearest] - value) < minDistance) {
                return values[nearest];
            }
        }
        return snapValue;
    }

    public final void clearPath() {
        path.reset();
        hasPath = false;
    }

    /**
     * With snapToEdges off, the value goes through x_2.d unchanged in its arguments. With it on,
     * anything at or below min plus edgeSnapDistance returns min and anything at or above max
     * minus it returns max. For 0..1000 and 12 px, both 8 and -5 give 0, and 995 gives 1000. In a
     * range narrower than twice the distance, min is checked first and wins.
     */
    public final float clampToBounds(float value, float min, float max) {
        if (!snapToEdges) {
            return x_2.d(value, min, max);
        }
        float distance = edgeSnapDistance;
        if (value <= min + distance) return min;
        if (value >= max - distance) return max;
        return value;
    }

    /**
     * A new size changes the fit, so zoom and crop are dropped and the matrix is rebuilt.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resetState();
    }

    /**
     * Without a crop, the whole view is shaded and the QR highlights and any live path are drawn
     * on top. With a crop, only the outside is shaded, the labels depend on showLabels, and a
     * border plus eight handle arms are drawn. Each arm is at most a third of the shorter side, so
     * a 30 px wide crop gets 10 px arms.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Bitmap b = bitmap;
        if (b == null) {
            return;
        }
        canvas.drawBitmap(b, imageMatrix, bitmapPaint);

        RectF rect = cropRect;
        if (rect == null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
            drawLabels(canvas);
            if (hasPath) {
                canvas.drawPath(path, pathPaint);
            }
        } else {
            // The clip is saved and restored so that cutting out the crop affects only the shade,
            // not the labels, border or handles drawn afterwards.
            int saved = canvas.save();
            try {
                canvas.clipOutRect(rect);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), shadePaint);
            } finally {
                canvas.restoreToCount(saved);
            }

            if (showLabels) {
                drawLabels(canvas);
            }

            canvas.drawRect(rect, borderPaint);

            float maxHandle = Math.min(rect.width(), rect.height()) / 3;
            float handle = Math.min(handleLength, maxHandle);
            canvas.drawLine(rect.left, rect.top, rect.left + handle, rect.top, handlePaint);
            canvas.drawLine(rect.left, rect.top, rect.left, rect.top + handle, handlePaint);
            canvas.drawLine(rect.right, rect.top, rect.right - handle, rect.top, handlePaint);
            canvas.drawLine(rect.right, rect.top, rect.right, rect.top + handle, handlePaint);
            canvas.drawLine(rect.left, rect.bottom, rect.left + handle, rect.bottom, handlePaint);
            canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - handle, handlePaint);
            canvas.drawLine(rect.right, rect.bottom, rect.right - handle, rect.bottom, handlePaint);
            canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - handle, handlePaint);
        }
    }

    /**
     * Consumes every event while a bitmap is set. After routing and pointer tracking, the local
     * action drives the crop state machine; it can differ from the event's own action when the
     * tracked finger lifts first.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }

        // Fed before the lock check, so a pinch keeps scaling even while the crop logic is locked.
        scaleDetector.onTouchEvent(event);

        if (touchLocked) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touchLocked = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
            }
            return true;
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                ignoreMove = false;
                pendingAction = TouchAction.NONE;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pendingAction = TouchAction.NONE;
                multiTouch = true;
                break;
            // Lifting the tracked finger while others remain is handled as a release of the crop
            // gesture; the other fingers do not take over, because activePointerId becomes invalid
            // below.
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    action = MotionEvent.ACTION_UP;
                }
                break;
        }
        // Runs after the down-time resets above, so anything its handler sets during this event is
        // not overwritten by them.
        gestureDetector.onTouchEvent(event);

        // Once the tracked pointer is gone or invalid, every later event of the gesture stops here
        // until the next ACTION_DOWN.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            return true;
        }
        // Both coordinates are passed to x_2.d with the matching imageBounds edges before any crop
        // logic uses them.
        float x = x_2.d(event.getX(pointerIndex), imageBounds.left, imageBounds.right);
        float y = x_2.d(event.getY(pointerIndex), imageBounds.top, imageBounds.bottom);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activePointerId = MotionEvent.INVALID_POINTER_ID;
        }

        if (ignoreMove) {
            if (hasPath) {
                clearPath();
                return true;
            }
            return true;
        }

        float left;
        float top;
        float right;
        float bottom;

        switch (action) {
            // Snapshots the crop for a possible cancel, then prunes stale pending actions: INSIDE
            // survives only if the down lands in the crop, and EMPTY is dropped when the down
            // lands on a selectable QR code. A new EMPTY comes from the double-tap check: with a
            // 300 ms timeout, a tap released at 1000 after a down at 960 followed by a down at
            // 1200 passes, because 200 is within 40..300 and 240 is at most 300.
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                savedCropRect = cropRect == null ? null : new RectF(cropRect);
                savedShowLabels = showLabels;
                qrSelectEnabled = cropRect == null || showLabels;
                resetSnapValues();
                if (pendingAction == TouchAction.INSIDE && (cropRect == null || !cropRect.contains(x, y))) {
                    pendingAction = TouchAction.NONE;
                }
                if (pendingAction == TouchAction.EMPTY && qrSelectEnabled && findQrCodeAt(x, y) != null) {
                    pendingAction = TouchAction.NONE;
                }
                if (pendingAction == TouchAction.NONE && cropRect == null && pendingTapTime != -1) {
                    long tapDelta = event.getEventTime() - pendingTapTime;
                    // a second tap needs at least 40 ms after the first one to count as a double tap
                    if (40L <= tapDelta && tapDelta <= doubleTapTimeout
                            && event.getEventTime() - pendingTapDownTime <= doubleTapTimeout
                            && (float) Math.hypot(x - lastTapX, y - lastTapY) <= doubleTapSlop
                            && findQrCodeAt(x, y) == null) {
                        pendingAction = TouchAction.EMPTY;
                    }
                }
                // Each ACTION_DOWN consumes the stored tap, so a third tap cannot pair with the
                // first.
                pendingTapTime = -1;
                RectF currentRect = cropRect;
                int hitIndex = -1;
                if (currentRect != null) {
                    // corners: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
                    float[][] handles = {
                            {currentRect.left, currentRect.top},
                            {currentRect.right, currentRect.top},
                            {currentRect.left, currentRect.bottom},
                            {currentRect.right, currentRect.bottom}
                    };
                    // Handles are tested in index order, so on a crop small enough for hit boxes
                    // to overlap, the top-left corner wins.
                    for (int index = 0; index < handles.length; index++) {
                        if (Math.abs(x - handles[index][0]) < handleTouchRadius
                                && Math.abs(y - handles[index][1]) < handleTouchRadius) {
                            hitIndex = index;
                            break;
                        }
                    }
                }
                if (hitIndex >= 0) {
                    dragMode = DragMode.RESIZING;
                    handleIndex = hitIndex;
                } else if (currentRect != null && currentRect.contains(x, y)) {
                    dragMode = DragMode.MOVING;
                } else {
                    dragMode = DragMode.DRAWING;
                }
                // Starting a freeform stroke drops the current crop at once; lastDownTime marks
                // this gesture so its release is not taken as a tap.
                if (dragMode == DragMode.DRAWING && freeform) {
                    if (cropRect != null) {
                        lastDownTime = event.getDownTime();
                    }
                    cropRect = null;
                    path.reset();
                    path.moveTo(x, y);
                    pathMinX = pathMaxX = x;
                    pathMinY = pathMaxY = y;
                    hasPath = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // moved flips once, when the distance from the down point reaches touchSlop; the
                // MOVING offset is taken at that moment, from the current finger position.
                if (!moved && (float) Math.hypot(x - downX, y - downY) >= touchSlop) {
                    moved = true;
                    if (dragMode == DragMode.MOVING) {
                        RectF moveRect = cropRect;
                        if (moveRect != null) {
                            gestureStartX = x - moveRect.left;
                            gestureStartY = y - moveRect.top;
                        }
                    }
                }
                // Any drag that actually moves hides the QR labels for the rest of the gesture.
                if (dragMode != DragMode.NONE && showLabels && moved) {
                    showLabels = false;
                }
                RectF resizeRect;
                switch (dragMode) {
                    case DRAWING:
                        if (freeform) {
                            path.lineTo(x, y);
                            pathMinX = Math.min(pathMinX, x);
                            pathMaxX = Math.max(pathMaxX, x);
                            pathMinY = Math.min(pathMinY, y);
                            pathMaxY = Math.max(pathMaxY, y);
                        } else {
                            // Before the slop is passed, the rectangle-mode crop is left
                            // untouched, so a small jitter does not create a tiny rectangle.
                            if (moved) {
                                cropRect = new RectF(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                            }
                        }
                        break;
                    case MOVING:
                        if (moved) {
                            resizeRect = cropRect;
                            if (resizeRect != null) {
                                float width = resizeRect.width();
                                float height = resizeRect.height();
                                // The upper limit handed to x_2.d is the image's far edge minus
                                // the crop size, never below the near edge, so a crop larger than
                                // the image still gets a valid range.
                                left = x_2.d(x - gestureStartX, imageBounds.left, Math.max(imageBounds.left, imageBounds.right - width));
                                top = x_2.d(y - gestureStartY, imageBounds.top, Math.max(imageBounds.top, imageBounds.bottom - height));
                                resizeRect.set(left, top, left + width, top + height);
                            }
                        }
                        break;
                    case RESIZING:
                        if (moved) {
                            resizeRect = cropRect;
                            if (resizeRect != null) {
                                // Each axis is snapped to the nearest line first, with a tick on a
                                // new line, and then passed through clampToBounds, so image edges
                                // take precedence over snap lines.
                                float snapX = snapToNearest(x, snapXs);
                                if (Float.isNaN(snapX)) {
                                    lastSnapX = Float.NaN;
                                } else {
                                    if (snapX != lastSnapX) {
                                        lastSnapX = snapX;
                                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                                    }
                                    x = snapX;
                                }
                                x = clampToBounds(x, imageBounds.left, imageBounds.right);
                                float snapY = snapToNearest(y, snapYs);
                                if (Float.isNaN(snapY)) {
                                    lastSnapY = Float.NaN;
                                } else {
                                    if (snapY != lastSnapY) {
                                        lastSnapY = snapY;
                                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                                    }
                                    y = snapY;
                                }
                                y = clampToBounds(y, imageBounds.top, imageBounds.bottom);
                                // The held corner follows the finger. If it crosses the opposite
                                // edge, the edges are swapped and handleIndex is moved to the
                                // mirrored corner, so the rectangle stays ordered and the finger
                                // keeps the corner it now holds. Dragging top-left past the right
                                // edge turns handle 0 into 1; crossing the bottom as well then
                                // turns 1 into 3.
                                int idx = handleIndex;
                                switch (idx) {
                                    case 0:
                                        resizeRect.left = x;
                                        resizeRect.top = y;
                                        break;
                                    case 1:
                                        resizeRect.right = x;
                                        resizeRect.top = y;
                                        break;
                                    case 2:
                                        resizeRect.left = x;
                                        resizeRect.bottom = y;
                                        break;
                                    case 3:
                                        resizeRect.right = x;
                                        resizeRect.bottom = y;
                                        break;
                                }
                                left = resizeRect.left;
                                right = resizeRect.right;
                                if (left > right) {
                                    resizeRect.left = right;
                                    resizeRect.right = left;
                                    handleIndex = switch (idx) {
                                        case 0 -> 1;
                                        case 1 -> 0;
                                        case 2 -> 3;
                                        default -> 2;
                                    };
                                }
                                top = resizeRect.top;
                                bottom = resizeRect.bottom;
                                if (top > bottom) {
                                    resizeRect.top = bottom;
                                    resizeRect.bottom = top;
                                    // the handle may already have been flipped horizontally above
                                    handleIndex = switch (handleIndex) {
                                        case 0 -> 2;
                                        case 1 -> 3;
                                        case 2 -> 0;
                                        default -> 1;
                                    };
                                }
                            }
                        }
                        break;
                }
                invalidate();
                break;

            // Restores the crop and label state from ACTION_DOWN and reports whether a crop
            // remains.
            case MotionEvent.ACTION_CANCEL:
                cropRect = savedCropRect;
                showLabels = savedShowLabels;
                savedCropRect = null;
                pendingAction = TouchAction.NONE;
                clearPath();
                resetSnapValues();
                dragMode = DragMode.NONE;
                handleIndex = -1;
                if (listener != null) {
                    ((ListenerAdapter) listener).onCropStateChanged(cropRect != null);
                }
                invalidate();
                break;

            // One of three outcomes applies: a pending tap action, a QR selection from a still
            // tap, or the normal finish of a draw, move or resize.
            case MotionEvent.ACTION_UP:
                TouchAction pendingActionSnapshot = pendingAction;
                pendingAction = TouchAction.NONE;

                // A pending action fires only if the finger stayed within touch slop. It returns
                // early, so there is no crop-state notification and no tap recording. INSIDE goes
                // to the overlay as SHARE; EMPTY and any other value call the overlay's cancel
                // callback when one is set.
                if (pendingActionSnapshot != TouchAction.NONE && !moved) {
                    clearPath();
                    resetSnapValues();
                    dragMode = DragMode.NONE;
                    handleIndex = -1;
                    invalidate();
                    switch (pendingActionSnapshot) {
                        case INSIDE:
                            if (listener != null) {
                                ((CropOverlay) ((ListenerAdapter) listener).overlay).onResult(CropResult.SHARE);
                                return true;
                            }
                            break;
                        default:
                            if (listener != null) {
                                ResultCallback callbacks = ((CropOverlay) ((ListenerAdapter) listener).overlay).getCallbacks();
                                if (callbacks != null) {
                                    callbacks.onCancel();
                                    return true;
                                }
                            }
                            break;
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_UP && qrSelectEnabled && !moved) {
                    QrCode code = findQrCodeAt(downX, downY);
                    if (code != null) {
                        lastDownTime = event.getDownTime();
                        clearPath();
                        resetSnapValues();
                        dragMode = DragMode.NONE;
                        handleIndex = -1;
                        cropRect = computeCropRect(code.bounds);
                        showLabels = cropRect != null;
                        if (listener != null) {
                            ((ListenerAdapter) listener).onCropStateChanged(cropRect != null);
                        }
                        invalidate();
                        if (listener != null) {
                            CropOverlay overlay = (CropOverlay) ((ListenerAdapter) listener).overlay;
                            overlay.selectedQrCode = code;
                            TextView qrText = overlay.qrText;
                            String text = code.text;
                            qrText.setText(text);
                            overlay.cropControls.setVisibility(View.GONE);
                            overlay.qrOpenButton.setVisibility(ScanResultNormalizer.normalize(text) != null ? View.VISIBLE : View.GONE);
                            overlay.qrPanel.setVisibility(View.VISIBLE);
                            overlay.refreshLayout();
                            return true;
                        }
                        return true;
                    }
                }

                // A freeform stroke becomes its bounding box grown by pathPadding and kept inside
                // imageBounds. With a 20 px padding, a stroke from x=100 to 300 gives 80..320, or
                // 90..320 if the image starts at 90. In rectangle mode, a still tap clears the
                // crop.
                if (dragMode == DragMode.DRAWING) {
                    showLabels = false;

                    if (freeform) {
                        if (hasPath && moved) {
                            float newLeft = Math.max(pathMinX - pathPadding, imageBounds.left);
                            float newTop = Math.max(pathMinY - pathPadding, imageBounds.top);
                            float newRight = Math.min(pathMaxX + pathPadding, imageBounds.right);
                            float newBottom = Math.min(pathMaxY + pathPadding, imageBounds.bottom);
                            cropRect = new RectF(newLeft, newTop, newRight, newBottom);
                        }
                        clearPath();
                    } else if (!moved) {
                        if (cropRect != null) {
                            lastDownTime = event.getDownTime();
                        }
                        cropRect = null;
                    }

                    RectF finishedRect = cropRect;

                    // Each edge is snapped independently and then passed through clampToBounds and
                    // x_2.d. If snapping pulls an axis below minCropSize when it was large enough
                    // before, that axis reverts. At density 1 (24 px minimum) with lines at 105
                    // and 120, the edges 100 and 126 would become 105..120, only 15 px, so both
                    // are restored.
                    if (finishedRect != null) {
                        RectF beforeSnap = new RectF(finishedRect);
                        float snapLeft = snapToNearest(finishedRect.left, snapXs);
                        float snapRight = snapToNearest(finishedRect.right, snapXs);
                        float snapTop = snapToNearest(finishedRect.top, snapYs);
                        float snapBottom = snapToNearest(finishedRect.bottom, snapYs);
                        if (!Float.isNaN(snapLeft)) {
                            finishedRect.left = snapLeft;
                        }
                        if (!Float.isNaN(snapRight)) {
                            finishedRect.right = snapRight;
                        }
                        if (!Float.isNaN(snapTop)) {
                            finishedRect.top = snapTop;
                        }
                        if (!Float.isNaN(snapBottom)) {
                            finishedRect.bottom = snapBottom;
                        }
                        finishedRect.left = clampToBounds(finishedRect.left, imageBounds.left, imageBounds.right);
                        finishedRect.right = clampToBounds(finishedRect.right, imageBounds.left, imageBounds.right);
                        finishedRect.top = clampToBounds(finishedRect.top, imageBounds.top, imageBounds.bottom);
                        finishedRect.bottom = clampToBounds(finishedRect.bottom, imageBounds.top, imageBounds.bottom);
                        finishedRect.left = x_2.d(finishedRect.left, imageBounds.left, imageBounds.right);
                        finishedRect.top = x_2.d(finishedRect.top, imageBounds.top, imageBounds.bottom);
                        finishedRect.right = x_2.d(finishedRect.right, imageBounds.left, imageBounds.right);
                        finishedRect.bottom = x_2.d(finishedRect.bottom, imageBounds.top, imageBounds.bottom);
                        if (finishedRect.width() < minCropSize && beforeSnap.width() >= minCropSize) {
                            finishedRect.left = beforeSnap.left;
                            finishedRect.right = beforeSnap.right;
                        }
                        if (finishedRect.height() < minCropSize && beforeSnap.height() >= minCropSize) {
                            finishedRect.top = beforeSnap.top;
                            finishedRect.bottom = beforeSnap.bottom;
                        }
                        // One tick for the whole release, and only if some edge ended up
                        // different.
                        if (!finishedRect.equals(beforeSnap)) {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                    }
                }

                resetSnapValues();

                // The size check covers all modes, so a resize or rectangle draw that ends too
                // small also removes the crop.
                RectF finishedRect = cropRect;
                if (finishedRect != null && (finishedRect.width() < minCropSize || finishedRect.height() < minCropSize)) {
                    cropRect = null;
                }
                dragMode = DragMode.NONE;
                handleIndex = -1;
                if (listener != null) {
                    ((ListenerAdapter) listener).onCropStateChanged(cropRect != null);
                }
                invalidate();
                // Records a lone tap that can start a double tap: a single finger, no movement,
                // shorter than a long press, no crop before or after, and not the gesture that
                // cleared a crop or selected a QR code. The clamped release point is kept for the
                // slop check.
                if (action == MotionEvent.ACTION_UP && !moved && !multiTouch
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                        && savedCropRect == null && cropRect == null && lastDownTime != event.getDownTime()) {
                    pendingTapTime = event.getEventTime();
                    pendingTapDownTime = event.getDownTime();
                    lastTapX = x;
                    lastTapY = y;
                }
                break;
        }

        return true;
    }
}
