/*
 * Runs one of three startup jobs chosen by mode. Mode 0 creates a pool of at most one thread and
 * queues a mode 1 task on it, so the mode 1 work runs off the calling thread. Mode 1 calls
 * ProfileUtil.write with a DirectExecutor and the shared diagnostics sink. Any other mode syncs
 * per-app locales on SDK 33 and above, using the enabled state of the
 * AppLocalesMetadataHolderService component as a done marker, and then sets
 * AppDelegate.syncChecked.
 */
package app.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import collection.RefSet;
import collection.RefSetIterator;

import compat.AppDelegate;
import compat.AppDelegateImpl;
import compat.LocaleListHelper;
import compat.LocaleManagerHelper;

import diagnostics.DiagnosticsSink;

import localelist.Locales;
import localelist.PlatformLocales;

import storage.LocaleStorage;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleInitTask implements Runnable {
    public final int mode;
    public final Context context;

    public LocaleInitTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        Locales locales;
        switch (mode) {
            case 0:
                // With a core size of 0 and an unbounded queue, the pool still starts one worker
                // for the first task, and the zero keep-alive lets that thread end once the queue
                // is empty.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                executor.execute(new LocaleInitTask(context, 1));
                break;
            case 1:
                DirectExecutor result = new DirectExecutor();
                DiagnosticsSink trace = ProfileUtil.diagnostics;
                ProfileUtil.write(context, result, trace, false);
                break;
            default:
                Context appContext = context;
                if (Build.VERSION.SDK_INT >= 33) {
                    ComponentName holderService = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = appContext.getPackageManager();
                    // The component is enabled at the end of this branch, so later runs find it
                    // enabled and skip the whole sync.
                    if (packageManager.getComponentEnabledSetting(holderService) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        if (Build.VERSION.SDK_INT >= 33) {
                            Object localeManager = null;
                            RefSet delegates = AppDelegate.activeDelegates;
                            RefSetIterator iterator = new RefSetIterator(delegates);
                            // Uses the locale service of the first delegate that still has a context.
                            while (iterator.hasNext()) {
                                AppDelegate delegate = (AppDelegate) ((WeakReference) iterator.next()).get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((AppDelegateImpl) delegate).context;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                                break;
                            }
                            // If no delegate holds a context, no locale service is found and the
                            // locales count as empty, so the stored tags are applied below.
                            if (localeManager != null) {
                                LocaleList localeList = LocaleManagerHelper.getApplicationLocales(localeManager);
                                locales = new Locales(new PlatformLocales(localeList));
                            } else {
                                locales = Locales.EMPTY;
                            }
                        } else {
                            locales = AppDelegate.requestedLocales;
                            if (locales == null) {
                                locales = Locales.EMPTY;
                            }
                        }
                        // Stored tags are applied only when the platform reports no app locales,
                        // so locales already set on the system are left as they are.
                        if (locales.impl.list.isEmpty()) {
                            String storedLocales = LocaleStorage.readLocales(appContext);
                            Object localeService = appContext.getSystemService("locale");
                            if (localeService != null) {
                                LocaleManagerHelper.setApplicationLocales(localeService, LocaleListHelper.forLanguageTags(storedLocales));
                            }
                        }
                        // DONT_KILL_APP keeps the running process alive while the component state
                        // changes.
                        packageManager.setComponentEnabledSetting(holderService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // This flag is set on every run of this mode, including below SDK 33 and when the
                // component was already enabled.
                AppDelegate.syncChecked = true;
                break;
        }
    }
}
