/*
 * Static helpers used across the app, plus an abstract base type that implements O.g. Several
 * helpers use the private "cts" preferences, where an app can override a global value.
 * getAppSetting yields a scrollshot_app.<pkg>.<name> key only for packages listed in the
 * scrollshot_apps set, and each getter reads that key with the global value as its fallback.
 * saveScreenshot crops a bitmap and either publishes it to MediaStore, or writes it to the cache
 * and builds a FileProvider URI to share or copy. Other helpers walk a binary table directory,
 * compute scroll extent, offset and range from two child views, and build an emoji font config.
 */
package app.card;

import a0.Z_2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Trace;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.crop.CropResult;

import eu.belnevik.circletoshare.MainActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import k.J0_2;
import k.c1_2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Subclasses implement the abstract members declared at the end of the class.
 */
public abstract class ScrollshotUtil implements O.g {
    /**
     * The per-app key for a shared preference, or null when [app] has no overrides.
     */
    public static String getAppSetting(SharedPreferences prefs, String app, String name) {
        String enabledKey;
        if (app == null) {
            enabledKey = null;
        } else {
            // Only packages in the scrollshot_apps string set have overrides, and a missing set
            // counts as empty. A null app returns null without reading the set.
            Set yes = prefs.getStringSet("scrollshot_apps", null);
            enabledKey = (yes != null && yes.contains(app)) ? app : null;
        }
        // Example: with "pkg.x" listed and name "step", the result is "scrollshot_app.pkg.x.step".
        return enabledKey != null ? scrollshotAppKey(app, name) : null;
    }

    /**
     * Reads from a duplicate, so the caller's buffer keeps its own position. The header is read
     * big-endian and the chosen record little-endian. Throws IOException when the header lists
     * more than 100 entries, or when no entry or record carries a matching tag.
     */
    public static R.b readMetadataBuffer(MappedByteBuffer input) throws IOException {
        ByteBuffer buffer = input.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        // Skips a 4-byte field to reach the 16-bit entry count.
        buffer.position(buffer.position() + 4);

        // Masking with 65535 reads the count as unsigned, so 0xFFFF becomes 65535 rather than -1
        // and the limit rejects it.
        int count = buffer.getShort() & 65535;
        if (count > 100) {
            throw new IOException("Cannot read metadata.");
        }
        // Skips 6 bytes to land on the first 16-byte entry.
        buffer.position(buffer.position() + 6);

        long metaOffset = -1;
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            }
            // Each entry holds a 4-byte tag, 4 skipped bytes, a 4-byte offset read as unsigned,
            // and 4 more skipped bytes.
            int type = buffer.getInt();
            buffer.position(buffer.position() + 4);
            long offset = buffer.getInt() & 4294967295L;
            buffer.position(buffer.position() + 4);
            // The first entry whose tag equals this constant supplies the offset of the record
            // list.
            if (1835365473 == type) {
                metaOffset = offset;
                break;
            }
            i++;
        }
        // -1 means "not found"; an unsigned masked offset can never take that value.
        if (metaOffset == -1) {
            throw new IOException("Cannot read metadata.");
        }
        // Net effect: the position moves to metaOffset, because adding the difference cancels the
        // current position.
        buffer.position(buffer.position() + (((int) metaOffset) - buffer.position()));
        buffer.position(buffer.position() + 12);

        // Unsigned record count. Each 12-byte record holds a tag, an offset relative to
        // metaOffset, and a skipped field.
        long count2 = buffer.getInt() & 4294967295L;
        for (int i2 = 0; i2 < count2; i2++) {
            int type2 = buffer.getInt();
            long offset2 = buffer.getInt() & 4294967295L;
            buffer.getInt();
            // The first record carrying either of the two tags wins.
            if (1164798569 == type2 || 1701669481 == type2) {
                buffer.position((int) (metaOffset + offset2));
                R.b box = new R.b();
                // The buffer is stored in the result, so it keeps this little-endian order for
                // every later read through the result.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The int at the record start is an offset to the base, and the vtable lies at
                // base minus the int stored at base. Example: a record at 200 holding 16 gives
                // base 216; if 216 holds 8, the vtable is at 208 and c is the short read there.
                int vtableOffset = buffer.getInt(buffer.position());
                int base = buffer.position() + vtableOffset;
                box.d = buffer;
                box.a = base;
                int vtable = base - buffer.getInt(base);
                box.b = vtable;
                box.c = ((ByteBuffer) box.d).getShort(vtable);
                return box;
            }
        }
        // Also reached when the record count is 0.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. NaN is rejected here,
     * because Math.round would silently return 0 for it.
     */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /**
     * Stores the contract under a fixed view tag id, and getTag with the same id reads it back.
     */
    public static final void setActivityResultTag(View view, androidx.activity.w_2 contract) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(2131231240, contract);
    }

    /**
     * Same pattern as above, using a different tag id.
     */
    public static final void setFocusTag(View view, b0.f listener) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(2131231241, listener);
    }

    /**
     * Zero elements return Z0.r_2.f_2 and one element returns an immutable singleton. Two or more
     * fill a LinkedHashSet that keeps first-occurrence order and drops duplicates, so (a, b, a)
     * gives [a, b].
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return Z0.r_2.f_2;
        }
        if (length != 1) {
            LinkedHashSet set = new LinkedHashSet(Z0.s_2.N(elements.length));
            for (Object t : elements) {
                set.add(t);
            }
            return set;
        }
        Set singleton = Collections.singleton(elements[0]);
        Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
        return singleton;
    }

    /**
     * Validates [hex] against the shape {@code #RRGGBB} and persists it if valid.
     * Returns the canonical value that was stored, or null if the input was rejected (caller
     * should leave the saved value untouched in that case).
     */
    public static String saveQrColor(Context ctx, String hex) {
        Intrinsics.checkNotNullParameter(hex, "hex");
        // The text passes through n1.k_2.B and then n1.k_2.y with "#", and is upper-cased with
        // Locale.ROOT so the result does not depend on the device locale. A single "#" is then put
        // in front.
        String upper = n1.k_2.y(n1.k_2.B(hex).toString(), "#").toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
        String normalized = "#" + upper;
        Pattern regex = Pattern.compile("^#[0-9A-F]{6}$");
        Intrinsics.checkNotNullExpressionValue(regex, "compile(...)");
        Intrinsics.checkNotNullParameter(normalized, "input");
        // Exactly six hex digits after one "#" pass; "#ABC" and "#12345G" fail, and in that case
        // nothing is written.
        if (regex.matcher(normalized).matches()) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            ctx.getSharedPreferences("cts", Context.MODE_PRIVATE).edit().putString("qr_color", normalized).apply();
            return normalized;
        }
        return null;
    }

    /**
     * With no earlier tap the result is (false, 0). Otherwise the first tap is the reference, and
     * the second tap is used when the first is 0. The flag is true when the two are at least 1500
     * ms apart. Example: first 1000 and second 2600 give (true, 1000); first 0 gives (false,
     * second).
     */
    public static Y0.c_2 isTapWithinWindow(boolean wasPreviouslyTapped, long firstTapTs, long secondTapTs) {
        if (!wasPreviouslyTapped) {
            return new Y0.c_2(false, 0L);
        }
        long referenceTs = firstTapTs == 0 ? secondTapTs : firstTapTs;
        return new Y0.c_2(secondTapTs - referenceTs >= 1500L, referenceTs);
    }

    public static int getStepPref(Context ctx, String app, String globalKey, String appKey, int defaultValue) {
        // Mode 0 is MODE_PRIVATE, on the same "cts" file that saveQrColor writes.
        SharedPreferences prefs = ctx.getSharedPreferences("cts", 0);
        // The global value is read first. A per-app override, when the app is listed, replaces it
        // and falls back to the global value when unset.
        int value = prefs.getInt(globalKey, defaultValue);
        String overrideKey = getAppSetting(prefs, app, appKey);
        // Example: a stored 63 gives (63 - 20) / 5 = 8.6, which rounds to 9, so the result is 9 *
        // 5 + 20 = 65. A stored 33 gives 2.6, so the result is 35. The result then goes to k.x_2.e
        // with bounds 20 and 80.
        if (overrideKey != null) {
            value = prefs.getInt(overrideKey, value);
        }
        // Round to the nearest step of the settings slider (steps of 5 from 20 to 80).
        return k.x_2.e(roundToInt((float) (value - 20) / 5) * 5 + 20, 20, 80);
    }

    /**
     * Reads one attribute from the platform Animation.Activity style and returns -1 when the style
     * does not define it. The TypedArray is recycled right after the read, so it must not be
     * touched afterwards.
     */
    public static int resolveResourceId(Context ctx, int attr) {
        TypedArray ta = ctx.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attr});
        int resourceId = ta.getResourceId(0, -1);
        ta.recycle();
        return resourceId;
    }

    /**
     * Builds keys in the same form that getAppSetting returns, for example
     * "scrollshot_app.pkg.x.snap".
     */
    public static String scrollshotAppKey(String pkg, String name) {
        return "scrollshot_app." + pkg + "." + name;
    }

    /**
     * The description wraps the short name in a fixed string resource. It becomes the content
     * description and is also passed to c1_2.a. A click hands all three resource ids to
     * PopupCardClickListener.
     */
    public static final void bindAccessibleButton(final MainActivity mainActivity, View button, int shortNameRes, int descriptionRes, int previewGifRes) {
        final String string = mainActivity.getString(2131755139, mainActivity.getString(shortNameRes));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        button.setContentDescription(string);
        c1_2.a(button, string);
        button.setOnClickListener(new PopupCardClickListener(mainActivity, button, shortNameRes, descriptionRes, previewGifRes));
    }

    /**
     * Trace.beginSection throws for names longer than 127 characters, so longer names are cut to
     * 127. Each call must be paired with Trace.endSection on the same thread.
     */
    public static void beginTrace(String name) {
        if (name.length() > 127) {
            name = name.substring(0, 127);
        }
        Trace.beginSection(name);
    }

    /**
     * Bounds are checked before order. So (-1, 0, 5) reports an index out of range, while (3, 2,
     * 5) reports fromIndex > toIndex. Empty ranges such as (2, 2, 5), and toIndex equal to size,
     * pass.
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * With no pending exception, a failure in close() propagates. With one, a close failure is
     * attached to the pending exception instead of replacing it: through b1.a_2.a when c1.a_2.a is
     * set and below 19, skipped when that method is null, and through addSuppressed otherwise.
     */
    public static final void closeQuietly(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
        } else {
            try {
                closeable.close();
            } catch (Throwable closeException) {
                // addSuppressed throws IllegalArgumentException when asked to suppress an
                // exception into itself, so identical throwables are skipped.
                if (cause != closeException) {
                    Integer num = c1.a_2.a;
                    if (num != null && num < 19) {
                        Method method = b1.a_2.a;
                        if (method != null) {
                            method.invoke(cause, closeException);
                            return;
                        }
                        return;
                    }
                    cause.addSuppressed(closeException);
                }
            }
        }
    }

    /**
     * Returns 0 when mgr.v() or state.b() is 0 or either view is null. Without reverseLayout the
     * result is |H(first) - H(last)| + 1, so 3 and 7 give 5. With it, the result is the pixel span
     * orientation.b(last) - orientation.e(first), capped at orientation.l().
     */
    public static int calcVisibleSpan(Z_2 state, a0.z_2 orientation, View first, View last, a0.M_2 mgr, boolean reverseLayout) {
        if (mgr.v() == 0 || state.b() == 0 || first == null || last == null) return 0;
        return !reverseLayout
                ? Math.abs(a0.M_2.H(first) - a0.M_2.H(last)) + 1
                : Math.min(orientation.l(), orientation.b(last) - orientation.e(first));
    }

    /**
     * The same empty cases return 0. fullScroll is the lower H value, or state.b() - max - 1 when
     * withEnd is set, and it never drops below 0.
     */
    public static int calcScrollDistance(Z_2 state, a0.z_2 orientation, View first, View last, a0.M_2 mgr, boolean reverseLayout, boolean withEnd) {
        if (mgr.v() == 0 || state.b() == 0 || first == null || last == null) return 0;
        int min = Math.min(a0.M_2.H(first), a0.M_2.H(last));
        int max = Math.max(a0.M_2.H(first), a0.M_2.H(last));
        // With reverseLayout, the count is scaled by the average pixels per item and
        // orientation.k() - orientation.e(first) is added. Example: a span of 300 over 6 items
        // averages 50, so fullScroll 4 with an extra of -20 gives 180.
        int fullScroll = withEnd ? Math.max(0, (state.b() - max) - 1) : Math.max(0, min);
        if (!reverseLayout) return fullScroll;
        int boxHeight = Math.abs(orientation.b(last) - orientation.e(first));
        int childSize = Math.abs(a0.M_2.H(first) - a0.M_2.H(last)) + 1;
        float averageSize = (float) boxHeight / childSize;
        return Math.round((averageSize * fullScroll) + (orientation.k() - orientation.e(first)));
    }

    /**
     * Without reverseLayout this returns state.b() directly. With it, the result is the average
     * pixels per item times state.b(), truncated: a span of 300 over 6 items with 20 items gives
     * 1000.
     */
    public static int calcScrollRange(Z_2 state, a0.z_2 orientation, View first, View last, a0.M_2 mgr, boolean reverseLayout) {
        if (mgr.v() == 0 || state.b() == 0 || first == null || last == null) return 0;
        if (!reverseLayout) return state.b();
        int boxHeight = orientation.b(last) - orientation.e(first);
        int childSize = Math.abs(a0.M_2.H(first) - a0.M_2.H(last)) + 1;
        float averageSize = (float) boxHeight / childSize;
        return (int) (averageSize * state.b());
    }

    /**
     * Picks the first provider answering the LOAD_EMOJI_FONT action whose application has
     * FLAG_SYSTEM (bit 1). It builds a font request from that provider's authority, package and
     * signing certificates and wraps the request in a config. Returns null when no such provider
     * exists or its package cannot be looked up.
     */
    public static androidx.emoji2.text.o_2 createEmojiConfig(Context context) {
        ProviderInfo providerInfo;
        PackageManager pm = context.getPackageManager();
        A0.b.l(pm, "Package manager required to locate emoji font provider");
        Iterator<ResolveInfo> it = pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).iterator();
        while (true) {
            if (it.hasNext()) {
                providerInfo = it.next().providerInfo;
                if (providerInfo != null) {
                    ApplicationInfo applicationInfo = providerInfo.applicationInfo;
                    if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                        break;
                    }
                }
            } else {
                providerInfo = null;
                break;
            }
        }
        I.e_2 fontRequest = null;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                // Flag 64 is GET_SIGNATURES, which fills the signatures array. All signature bytes
                // go into one list, and that list is wrapped as the only certificate set.
                Signature[] signatureArray = pm.getPackageInfo(packageName, 64).signatures;
                ArrayList arrayList = new ArrayList();
                for (Signature signature : signatureArray) {
                    arrayList.add(signature.toByteArray());
                }
                List certificates = Collections.singletonList(arrayList);
                fontRequest = new I.e_2(authority, packageName, "emojicompat-emoji-font", certificates);
            } catch (PackageManager.NameNotFoundException e) {
                // When the package is missing, the error is logged and fontRequest stays null, so
                // the method returns null.
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            }
        }
        if (fontRequest != null) {
            return new androidx.emoji2.text.o_2(new androidx.emoji2.text.n_2(context, fontRequest));
        }
        return null;
    }

    /**
     * SAVE publishes the image to MediaStore and returns at once. Any other action writes a cache
     * file and builds a FileProvider URI. SHARE then opens a chooser, and every other action
     * copies the URI to the clipboard. Checked exceptions leave this method undeclared, through
     * sneakyThrow.
     */
    public static Uri saveScreenshot(final Context ctx, Bitmap src, Rect region, CropResult action) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "context");
            Intrinsics.checkNotNullParameter(src, "source");
            Intrinsics.checkNotNullParameter(action, "action");
            Uri uri;
            // The region is copied so that intersect() does not modify the caller's Rect; a null
            // region means the whole bitmap.
            Rect crop = new Rect(region != null ? region : new Rect(0, 0, src.getWidth(), src.getHeight()));
            // Example: region (-10, -10, 50, 3) on a 100x100 bitmap clips to 50x3, which is under
            // 4 pixels high, so the method returns null.
            if (!crop.intersect(0, 0, src.getWidth(), src.getHeight()) || crop.width() < 4 || crop.height() < 4) {
                return null;
            }
            final Bitmap cropped = Bitmap.createBitmap(src, crop.left, crop.top, crop.width(), crop.height());
            Intrinsics.checkNotNullExpressionValue(cropped, "createBitmap(...)");
            if (action == CropResult.SAVE) {
                // Locale.US keeps the timestamp digits ASCII on every device locale.
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                String name = "Screenshot_" + stamp + ".png";
                ContentResolver resolver = ctx.getContentResolver();
                final ContentValues metadata = new ContentValues();
                metadata.put("_display_name", name);
                metadata.put("mime_type", "image/png");
                metadata.put("relative_path", Environment.DIRECTORY_PICTURES + "/Screenshots");
                // The entry starts with is_pending set to 1 while its bytes are written below.
                metadata.put("is_pending", (Integer) 1);
                try {
                    // The relative_path and is_pending columns and the external_primary volume
                    // name require API 29 or later. An insert failure and a null URI both surface
                    // as IOException.
                    uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), metadata);
                } catch (Exception e) {
                    throw e instanceof IOException ? (IOException) e : new IOException("the gallery refused the image", e);
                }
                if (uri == null) {
                    throw new IOException("the gallery refused the image");
                }
                try {
                    OutputStream stream = resolver.openOutputStream(uri);
                    if (stream == null) {
                        throw new IOException("the gallery entry could not be opened");
                    }
                    try {
                        // PNG is lossless and ignores the quality value of 100. A false return
                        // from compress becomes an IOException.
                        if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IOException("the image could not be written");
                        }
                    } catch (Throwable th) {
                        // On failure the stream is closed while the original error stays primary,
                        // and that error is then rethrown.
                        closeQuietly(stream, th);
                        throw th;
                    }
                    stream.close();
                    // The entry becomes visible in the gallery only once it is no longer pending.
                    metadata.clear();
                    metadata.put("is_pending", (Integer) 0);
                    resolver.update(uri, metadata, null, null);
                    return uri;
                } catch (Exception e) {
                    // Any failure after the insert deletes the half-made entry. Errors from the
                    // delete itself are swallowed, so the original error is the one that
                    // propagates.
                    try {
                        resolver.delete(uri, null, null);
                    } catch (Throwable unused) {
                    }
                    throw e instanceof IOException ? (IOException) e : new IOException("the image could not be saved", e);
                }
            } else {
                // Share and clipboard both hand over a content URI from the FileProvider.
                File dir = new File(ctx.getCacheDir(), "shots");
                // The result of mkdirs is ignored; if the directory is missing, FileOutputStream
                // throws and the catch below handles it.
                dir.mkdirs();
                File target = new File(dir, "crop-" + System.currentTimeMillis() + ".png");
                try {
                    FileOutputStream stream = new FileOutputStream(target);
                    try {
                        if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IOException("the image could not be written");
                        }
                    } catch (Throwable th) {
                        closeQuietly(stream, th);
                        throw th;
                    }
                    stream.close();
                } catch (IOException e) {
                    // A partly written file is deleted before the error propagates.
                    target.delete();
                    throw e;
                }

                // The content URI is built by hand from the roots in provider.b. The file's
                // canonical path is matched against each root, and the longest containing root
                // wins. Example: a root keyed "shots" at .../cache/shots and the file
                // .../cache/shots/crop-1.png give the path "shots/crop-1.png" under provider.a.
                B.a_2 provider = FileProvider.c(ctx, "example.circletoshare.fileprovider");
                String path;
                try {
                    path = target.getCanonicalPath();
                } catch (IOException e) {
                    // Failing to resolve the path is reported as IllegalArgumentException, not
                    // IOException.
                    throw new IllegalArgumentException("Failed to resolve canonical path for " + target);
                }
                Map.Entry root = null;
                for (Map.Entry candidate : (Set<Map.Entry>) provider.b.entrySet()) {
                    String parent = ((File) candidate.getValue()).getPath();
                    if (!FileProvider.a(path).startsWith(FileProvider.a(parent) + "/")) continue;
                    // When roots nest, the longest matching parent path wins, so a nested root
                    // beats its ancestor.
                    if (root == null || parent.length() > ((File) root.getValue()).getPath().length()) root = candidate;
                }
                if (root == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
                String rootPath = ((File) root.getValue()).getPath();
                // Strips the root and its separator; a root ending in "/" already includes the
                // separator.
                String segment = rootPath.endsWith("/") ? path.substring(rootPath.length()) : path.substring(rootPath.length() + 1);
                // The key and the remainder are URI-encoded, with "/" kept in the remainder so
                // subdirectories stay separate path segments.
                String encodedPath = Uri.encode((String) root.getKey()) + '/' + Uri.encode(segment, "/");

                uri = new Uri.Builder().scheme("content").authority(provider.a).encodedPath(encodedPath).build();
                Intrinsics.checkNotNullExpressionValue(uri, "getUriForFile(...)");
            }
            if (action == CropResult.SHARE) {
                Intent send = new Intent("android.intent.action.SEND").setType("image/png").putExtra("android.intent.extra.STREAM", uri);
                // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiver read
                // the URI. The chooser repeats the grant and adds NEW_TASK, which starting an
                // activity from a non-activity context requires.
                send.setClipData(ClipData.newRawUri("screenshot", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, ctx.getString(2131755298)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intrinsics.checkNotNullExpressionValue(chooser, "addFlags(...)");
                ctx.startActivity(chooser);
            } else {
                // Reached only for actions other than SAVE and SHARE, because SAVE has already
                // returned.
                ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newUri(ctx.getContentResolver(), "screenshot", uri));
                Toast.makeText(ctx, 2131755098, Toast.LENGTH_SHORT).show();
            }
            return uri;
        } catch (Throwable th) {
            // Every throwable, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(th);
        }
    }

    /**
     * Wraps the array in a1.b after rejecting null.
     */
    public static final a1.b enumEntries(Enum[] enumArr) {
        Intrinsics.checkNotNullParameter(enumArr, "entries");
        return new a1.b(enumArr);
    }

    /**
     * How far one gesture scrolls: the global default, or the override chosen for [app].
     * Rounded to the slider's steps and clamped to it.
     */
    public static int getCaptureStep(Context context, String app) {
        Intrinsics.checkNotNullParameter(context, "context");
        // 50 is used only when no global value is stored; the per-app key suffix is "step".
        return getStepPref(context, app, "capture_more_step", "step", 50);
    }

    /**
     * How far one gesture scrolls sideways: the global default, or the override chosen for [app].
     * Rounded to the slider's steps and clamped to it.
     */
    public static int getCaptureStepSideways(Context context, String app) {
        Intrinsics.checkNotNullParameter(context, "context");
        // 70 is used only when no global value is stored; the per-app key suffix is
        // "step_sideways".
        return getStepPref(context, app, "capture_more_step_sideways", "step_sideways", 70);
    }

    /**
     * Loads the [Drawable] for [resId] through the shared resource manager.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        return J0_2.b().c(context, resId);
    }

    /**
     * Returns the platform's `EmojiConsistency.getEmojiConsistencySet()` through reflection, or an
     * empty set when it is missing, fails or holds anything but int arrays.
     */
    public static Set getEmojiConsistency() {
        try {
            // The class is looked up by name, so on releases without it the ClassNotFoundException
            // lands in the catch below.
            Class cls = Class.forName("android.text.EmojiConsistency");
            Method method = cls.getMethod("getEmojiConsistencySet", new Class[0]);
            Object value = method.invoke(null, new Object[0]);
            if (value == null) return Collections.EMPTY_SET;
            Set set = (Set) value;
            Iterator it = set.iterator();
            while (it.hasNext()) {
                // A single element that is not an int[] rejects the whole set, so callers get
                // either all int arrays or an empty set.
                if (!(it.next() instanceof int[])) return Collections.EMPTY_SET;
            }
            return set;
        } catch (Throwable e) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Primitive classes map to their boxed types, for example int to Integer and void to Void.
     * Non-primitive classes come back unchanged. The cast requires kClass to be an h1.b whose a()
     * yields a Class.
     */
    public static final Class toWrapperClass(m1.a_2 kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class cls = (Class) ((h1.b) kClass).a();
        if (cls.isPrimitive()) {
            switch (cls.getName()) {
                case "boolean":
                    cls = Boolean.class;
                    break;
                case "byte":
                    cls = Byte.class;
                    break;
                case "short":
                    cls = Short.class;
                    break;
                case "int":
                    cls = Integer.class;
                    break;
                case "long":
                    cls = Long.class;
                    break;
                case "float":
                    cls = Float.class;
                    break;
                case "double":
                    cls = Double.class;
                    break;
                case "char":
                    cls = Character.class;
                    break;
                case "void":
                    cls = Void.class;
                    break;
            }
        }
        return cls;
    }

    /**
     * Whether the drag handles show for [app]: the global default, or the override chosen for it.
     */
    public static boolean getHandlesEnabled(Context context, String app) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("cts", 0);
        // Handles default to on; the per-app key suffix is "handles".
        boolean value = prefs.getBoolean("capture_more_handles", true);
        String key = getAppSetting(prefs, app, "handles");
        return key != null ? prefs.getBoolean(key, value) : value;
    }

    /**
     * Whether snapping to content is on for [app]: the global default, or the override chosen for it.
     */
    public static boolean getSnapToContent(Context context, String app) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("cts", 0);
        // Snapping defaults to off; the per-app key suffix is "snap".
        boolean value = prefs.getBoolean("snap_to_content", false);
        String key = getAppSetting(prefs, app, "snap");
        return key != null ? prefs.getBoolean(key, value) : value;
    }

    public abstract boolean isRunning();

    public abstract void setCallback(androidx.emoji2.text.q_2 qVar);

    public abstract Object handleActivityResult(int arg1, Intent arg2);

    public abstract Intent buildIntent(e.h_2 i, Intent input);

    /**
     * The only instance member with a body; it returns null unless a subclass overrides it.
     */
    public G0.f createLauncherOptions(e.h_2 i, Intent input) {
        return null;
    }

    public abstract void onError(Throwable t);

    public abstract View findViewById(int id);

    /** Rethrows [thrown] without declaring its checked type. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type lets callers write "throw sneakyThrow(t)" so the compiler treats the branch
        // as terminating.
        throw (T) thrown;
    }
}
