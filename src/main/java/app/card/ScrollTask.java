/*
 * Runs one of several unrelated background or UI jobs, chosen by the int passed at construction,
 * using three untyped slots whose meaning and type depend on that choice. run() switches on kind:
 * it scrolls the focused field above the bottom inset, builds a sorted list of launcher apps,
 * loads one app icon, scans a bitmap for QR codes, sets up an emoji font loader, or forwards to
 * the accessibility service or capture helpers. Jobs that run off the main thread hand their
 * results back through runOnUiThread or the scanner's main handler, sometimes by posting a new
 * ScrollTask of another kind.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import androidx.emoji2.text.g;
import androidx.emoji2.text.i_2;
import androidx.emoji2.text.n_2;

import callbacks.ActionListener;
import callbacks.CaptureMoreListener;
import app.chips.QrResultListener;
import collections.CollectionUtils;
import collections.EmptyItems;
import compat.EdgeInsets;
import compat.ListenerAdapter;
import app.dispatch.DispatchRunnable;
import emoji.EmojiConfig;
import outcome.CaughtError;
import app.scan.QrScanner;
import app.scan.StopFlag;
import support.WallpaperCallback;

import eu.belnevik.circletoshare.MainActivity;
import eu.belnevik.circletoshare.ScrollshotSettingsActivity;
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService;
import eu.belnevik.circletoshare.capture.ScrollCapture;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class ScrollTask implements Runnable {

    // Selects which task run() performs.
    public final int kind;
    /**
     * Slots are cast in run() by the kind's branch, so a slot holding the wrong type for its kind
     * fails with ClassCastException only when the task runs.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ScrollTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds an icon-loading task (kind 2) with the activity, the package whose icon is wanted,
     * and the view holder that receives it; the adapter argument is not stored.
     */
    public ScrollTask(ScrollshotSettingsActivity scrollshotSettingsActivity, String packageName, AppListAdapter appListAdapter, AppViewHolder appViewHolder) {
        this.kind = 2;
        this.first = scrollshotSettingsActivity;
        this.second = packageName;
        this.third = appViewHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                List list3 = MainActivity.ITEMS;
                MainActivity mainActivity = (MainActivity) this.first;
                View currentFocus = mainActivity.getCurrentFocus();
                if (currentFocus != null) {
                    // Scroll the focused view clear of the bottom inset, with a 16dp margin.
                    int[] focusLocation = new int[2];
                    // Worked example: focus top 800 plus height 100 gives bottom 900; container
                    // top 100 makes it 800 within the container; height 1000 minus bottom inset
                    // 300 leaves 700 visible, so overflow is 100; at density 2 the delta is 100 +
                    // 32 = 132 pixels.
                    View view = currentFocus;
                    view.getLocationOnScreen(focusLocation);
                    int focusBottom = focusLocation[1];
                    focusBottom += view.getHeight();
                    int[] containerLocation = new int[2];
                    Object container = this.second;
                    View containerView = (View) container;
                    containerView.getLocationOnScreen(containerLocation);
                    int containerTop = containerLocation[1];
                    focusBottom -= containerTop;
                    int height = containerView.getHeight();
                    Object insets = this.third;
                    int visibleHeight = height - ((EdgeInsets) insets).bottom;
                    int overflow = focusBottom - visibleHeight;
                    float density = mainActivity.getResources().getDisplayMetrics().density;

                    int delta = overflow + ((int) (16 * density));
                    // A zero or negative delta means the field already sits 16dp or more above the
                    // inset, so nothing scrolls.
                    if (delta > 0) {
                        ((ScrollView) container).smoothScrollBy(0, delta);
                        break;
                    }
                }

                break;

            case 1:
                PackageManager pm = (PackageManager) this.second;
                int initialCount = ScrollshotSettingsActivity.INITIAL_COUNT;

                LinkedHashMap linkedHashMap = new LinkedHashMap();
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");

                Object queryObj;
                try {
                    int queryFlags = 0;

                    // Flags 0 queries every activity answering MAIN with LAUNCHER, so an app with
                    // several launcher icons appears more than once here.
                    queryObj = pm.queryIntentActivities(intent, queryFlags);

                } catch (Throwable error) {
                    queryObj = new CaughtError(error);
                }

                // A failed query becomes an empty list, so the loop below adds nothing and only
                // saved packages reach the result.
                if (queryObj instanceof CaughtError) {
                    queryObj = EmptyItems.INSTANCE;
                }

                for (Object entry : (Iterable) queryObj) {
                    ResolveInfo resolveInfo = (ResolveInfo) entry;
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo != null) {
                        ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                        // Keying by package name collapses several launcher activities of one app
                        // into one entry; the first one seen gives the label, and LinkedHashMap
                        // keeps insertion order before sorting.
                        if (applicationInfo != null && !linkedHashMap.containsKey(applicationInfo.packageName)) {
                            String packageName = applicationInfo.packageName;
                            String label = applicationInfo.loadLabel(pm).toString();
                            linkedHashMap.put(packageName, new AppEntry(packageName, label));
                        }
                    }
                }
                // Keep selected packages that have no launcher entry.
                Object savedApps = this.third;
                for (String saved : (HashSet<String>) savedApps) {
                    if (!linkedHashMap.containsKey(saved)) {
                        // With no launcher label available, the package name doubles as the
                        // display label.
                        linkedHashMap.put(saved, new AppEntry(saved, saved));
                    }
                }
                Collection<AppEntry> values = (Collection<AppEntry>) linkedHashMap.values();
                AppComparator priorityComparator = new AppComparator(0, savedApps);
                // The second comparator wraps the first, which holds the saved set, so the final
                // order comes from both as defined in AppComparator.
                AppComparator finalComparator = new AppComparator(1, priorityComparator);
                List sortedList = CollectionUtils.sorted(values, finalComparator);

                Activity settingsActivity = (ScrollshotSettingsActivity) this.first;
                // The list is built on whatever thread runs this task; only the hand-off to the
                // activity happens on the UI thread.
                settingsActivity.runOnUiThread(new DispatchRunnable(settingsActivity, 1, sortedList));
                break;


            case 2:
                ScrollshotSettingsActivity scrollshotSettingsActivity = (ScrollshotSettingsActivity) this.first;
                String packageName = (String) this.second;
                AppViewHolder holder = (AppViewHolder) this.third;

                Integer count = (Integer) scrollshotSettingsActivity.iconRequests.get(packageName);
                // A missing map entry counts as zero requests, in which case no icon is loaded and
                // null is posted.
                int requestCount = count != null ? count.intValue() : 0;
                Drawable icon = null;
                if (requestCount > 0) {
                    Object drawable = null;
                    try {
                        drawable = scrollshotSettingsActivity.getPackageManager().getApplicationIcon(packageName);
                    } catch (Throwable error) {
                        drawable = new CaughtError(error);
                    }

                    Throwable exception = null;
                    if (drawable instanceof CaughtError) {
                        exception = ((CaughtError) drawable).exception;
                    }

                    // An uninstalled or unreadable package falls back to the system default
                    // activity icon instead of leaving the row blank.
                    icon = exception != null
                            ? scrollshotSettingsActivity.getPackageManager().getDefaultActivityIcon()
                            : (Drawable) drawable;
                }

                // The icon, possibly null, goes back to the UI thread together with the package
                // name and holder.
                scrollshotSettingsActivity.runOnUiThread(new IconLoadTask(scrollshotSettingsActivity, packageName, icon, holder, 0));
                return;
            case 3:
                Bitmap bitmap = (Bitmap) this.first;
                StopFlag stopFlag = (StopFlag) this.second;
                QrResultListener qrListener = (QrResultListener) this.third;

                // Starting from the empty list means a thrown scan leaves an empty result rather
                // than none.
                Object qrResult = EmptyItems.INSTANCE;

                try {
                    // The stop flag is also handed to the scanner through the callback.
                    qrResult = QrScanner.scan(bitmap, new Callback(3, stopFlag));
                } catch (Throwable throwable) {
                    // qrResult is already an empty list
                }

                // Deliver the result on the main thread unless cancelled.
                if (!stopFlag.cancelled) {
                    // The same flag travels with the kind 4 task so it can be checked again on the
                    // main thread.
                    QrScanner.mainHandler.post(new ScrollTask(stopFlag, qrListener, qrResult, 4));
                }

                return;

            case 4:
                StopFlag stopFlagPost = (StopFlag) this.first;
                QrResultListener qrListenerPost = (QrResultListener) this.second;
                Object resultPost = this.third;

                // Checked a second time because cancellation can happen after posting but before
                // this runs on the main thread.
                if (!stopFlagPost.cancelled) {
                    qrListenerPost.onResult(resultPost);
                }

                return;

            case 5:
                ListenerAdapter adapter = (ListenerAdapter) this.first;
                ScrollshotUtil scrollshotUtil = (ScrollshotUtil) this.second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;

                try {
                    EmojiConfig emojiConfig = ScrollshotUtil.createEmojiConfig((Context) adapter.context);
                    // A null config is turned into an exception so it reaches the same catch block
                    // as any loading failure.
                    if (emojiConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }

                    n_2 fontLoader = (n_2) ((g) emojiConfig.loader);
                    // The executor is stored while holding the monitor of fontLoader.i.
                    synchronized (fontLoader.i) {
                        fontLoader.k = executor;
                    }

                    ((g) emojiConfig.loader).p(new i_2(scrollshotUtil, executor));

                } catch (Throwable throwable) {
                    // On any failure the caller is told through onError and the executor is shut
                    // down, so it takes no further tasks.
                    scrollshotUtil.onError(throwable);
                    executor.shutdown();
                }

                return;

            case 6: {
                ScreenshotAccessibilityService service = (ScreenshotAccessibilityService) this.first;
                Uri uri = (Uri) this.second;
                String text = (String) this.third;
                ScreenshotAccessibilityService.handleUri(service, uri, text);
                break;
            }

            case 7: {
                ScreenshotAccessibilityService service = (ScreenshotAccessibilityService) this.first;
                View view = (View) this.second;
                WallpaperCallback wallpaperCallback = (WallpaperCallback) this.third;
                ScreenshotAccessibilityService.handleView(service, view, wallpaperCallback);
                return;
            }

            case 8:
                ActionListener shotListener = (ActionListener) this.first;
                CaptureMoreListener moreListener = (CaptureMoreListener) this.second;
                Bitmap shot = (Bitmap) this.third;
                ScrollCapture.deliverShot(shotListener, moreListener, shot);
                return;

            // Any kind other than 0 to 8 lands here; note the capture comes from the second slot
            // and the action listener from the first, in a different order from the call's
            // arguments.
            default:
                ScrollCapture scrollCapture = (ScrollCapture) this.second;
                CaptureMoreListener listener = (CaptureMoreListener) this.third;
                ActionListener actionListener = (ActionListener) this.first;
                ScrollCapture.shootIfAlive(scrollCapture, actionListener, listener);
                return;
        }
    }
}
