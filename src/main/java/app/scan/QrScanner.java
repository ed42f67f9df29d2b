/*
 * Finds QR codes in a bitmap by cutting it into overlapping strips along its longer side. Each
 * strip is decoded as it is and then with inverted luminance, and each code is collected with a
 * padded box in whole-bitmap coordinates. scanBitmap drives the strips and polls the caller's stop
 * check. decodeRegion runs the multi-code reader on one strip and appends new codes to the shared
 * list, skipping codes it has already found.
 */
package app.scan;

import app.dispatch.MatchOrBitmap;

import barcode.BarcodeFormat;
import barcode.DecodeException;
import barcode.DecodeHintType;
import barcode.InvertedLuminanceSource;
import barcode.LuminanceSource;
import barcode.Result;
import barcode.ResultPoint;
import barcode.RgbLuminanceSource;

import binarize.ImageBinarizer;

import multiread.MultiQrReader;

import tuple.ImageSize;

import app.card.DeferredTask;
import app.card.ScrollshotUtil;

import intrinsics.Intrinsics;

import maps.Maps;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class QrScanner {
    /**
     * A Handler bound to the main looper, for posting work to the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * When stopFlag returns true the list returned may be partial. The check is made before each
     * strip and between the strip's two decode passes.
     */
    public static ArrayList scanBitmap(Bitmap bitmap, DeferredTask stopFlag) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        RgbLuminanceSource gray;
        boolean vertical;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        vertical = height >= width;
        int along = vertical ? height : width;
        int across = vertical ? width : height;
        // A bitmap up to 4096 pixels on its long side is read as one strip. Longer ones use strips
        // of max(2 times across, 4096 minus across). For a 1080 by 10000 bitmap that is max(2160,
        // 3016) = 3016 rows, advancing 1936 each time, so the strips start at 0, 1936, 3872, 5808
        // and 7744, and the last one is 2256 rows long.
        int chunkHeight = along <= 4096 ? along : Math.max(across * 2, 4096 - across);
        ArrayList results = new ArrayList();
        
        int offset = 0;
        while (true) {
            if (((Boolean) stopFlag.invoke()).booleanValue()) {
                break;
            }
            int stripLen = Math.min(chunkHeight, along - offset);
            int[] pixels = new int[across * stripLen];
            if (vertical) {
                bitmap.getPixels(pixels, 0, width, 0, offset, width, stripLen);
                gray = new RgbLuminanceSource(width, stripLen, pixels);
            } else {
                // For a wide bitmap the strip is a band of columns, so the row stride is the strip
                // width.
                bitmap.getPixels(pixels, 0, stripLen, offset, 0, stripLen, height);
                gray = new RgbLuminanceSource(stripLen, height, pixels);
            }
            int stripLeft = vertical ? 0 : offset;
            int stripTop = vertical ? offset : 0;
            decodeRegion(gray, stripLeft, stripTop, results);
            if (((Boolean) stopFlag.invoke()).booleanValue()) {
                break;
            }

            // The inverted pass finds codes drawn light on dark.
            decodeRegion(new InvertedLuminanceSource(gray), stripLeft, stripTop, results);
            // The loop ends at the strip that reaches the far edge. Otherwise the next strip
            // starts chunkHeight minus across further on, which is at least across because
            // chunkHeight is at least twice across here.
            if (offset + stripLen >= along) {
                break;
            }
            // Consecutive strips overlap by the short side of the bitmap.
            offset += chunkHeight - across;
        }
        return results;
    }

    /**
     * Adds nothing when the reader throws DecodeException for the region. Points from the reader
     * are local to source and are shifted by offsetX and offsetY before they are stored.
     */
    public static void decodeRegion(LuminanceSource source, int offsetX, int offsetY, ArrayList results) {
        Result[] decoded;
        try {
            MultiQrReader reader = new MultiQrReader();
            ImageBinarizer binarizer = new ImageBinarizer(source);
            MatchOrBitmap binary = new MatchOrBitmap(binarizer);

            // The hints ask the reader to try harder and to look only for QR codes.
            ImageSize tryHarderHint = new ImageSize(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            DecodeHintType hintFormatsKey = DecodeHintType.POSSIBLE_FORMATS;
            List formatsList = Collections.singletonList(BarcodeFormat.QR_CODE);
            Intrinsics.checkNotNullExpressionValue(formatsList, "singletonList(...)");
            ImageSize formatsHint = new ImageSize(hintFormatsKey, formatsList);
            ImageSize[] hints = {tryHarderHint, formatsHint};
            LinkedHashMap hintMap = new LinkedHashMap(Maps.mapCapacity(2));
            for (int i = 0; i < 2; i++) {
                ImageSize hint = hints[i];
                hintMap.put(hint.first, hint.second);
            }
            decoded = reader.decodeMultiple(binary, hintMap);
            Intrinsics.checkNotNull(decoded);
        } catch (DecodeException e) {
            return;
        }
        
        for (Result result : decoded) {
            String text = result.text;
            if (text != null) {
                Rect bounds = null;
                ResultPoint[] points = result.resultPoints;
                // A result with no points, or whose points are all null, gets no box and is
                // skipped below.
                if (points != null && points.length != 0) {
                    float left = Float.MAX_VALUE;
                    float top = Float.MAX_VALUE;
                    float right = -3.4028235E38f;
                    float bottom = -3.4028235E38f;
                    for (ResultPoint point : points) {
                        if (point != null) {
                            float x = point.x;
                            left = Math.min(left, x);
                            right = Math.max(right, x);
                            float y = point.y;
                            top = Math.min(top, y);
                            bottom = Math.max(bottom, y);
                        }
                    }
                    if (left > right) {
                        bounds = null;
                    } else {
                        // The padding is a quarter of the larger side of the box, but at least 16
                        // px, and the box is clamped to the strip. Points spanning x 100 to 180
                        // and y 40 to 120 give a margin of max(80 times 0.25, 16) = 20 and a box
                        // of 80, 20, 200, 140.
                        float margin = Math.max(Math.max(right - left, bottom - top) * 0.25f, 16.0f);
                        int l = Math.max(0, ScrollshotUtil.roundToInt(left - margin));
                        int t = Math.max(0, ScrollshotUtil.roundToInt(top - margin));
                        int r = Math.min(source.width, ScrollshotUtil.roundToInt(right + margin));
                        int b = Math.min(source.height, ScrollshotUtil.roundToInt(bottom + margin));
                        bounds = new Rect(l, t, r, b);
                    }
                }
                if (bounds == null) continue;
                bounds.offset(offsetX, offsetY);

                // Skip a code already found with the same text around the same spot.
                if (!results.isEmpty()) {
                    int count = 0;
                    int size = results.size();
                    while (count < size) {
                        Object item = results.get(count);
                        count++;
                        QrCode existing = (QrCode) item;
                        // Overlapping strips and the inverted pass can report the same code again.
                        // Only earlier codes with identical text count, so the same text found at
                        // a distant spot is still added.
                        if (Intrinsics.areEqual(existing.text, text) && existing.bounds.contains(bounds.centerX(), bounds.centerY())) {
                            text = null;
                            break;
                        }
                    }
                    if (text == null) continue;
                }
                results.add(new QrCode(text, bounds));
            }
        }
    }
}
