/*
 * Runs one of two actions, chosen by mode, when a() is called, which LinkSpan does on a click.
 * Mode 0 writes a bug report with device details for an ExperimentalNoticeFragment, and any other
 * mode passes a Uri to AssistSession.handleUri. The owner and arg fields are cast by mode, so each
 * caller must pair them to match.
 */
package app.card;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import eu.belnevik.circletoshare.R;
import eu.belnevik.circletoshare.assist.AssistSession;
import kotlin.Unit;

import ui.UiHelper;

public final class BugReportTask implements g1.a_2 {
  public final ComponentCallbacks owner;
  public final Comparable arg;
  public final int mode;

  public BugReportTask(ComponentCallbacks owner, Comparable arg, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.arg = arg;
  }

  @Override
  public final Object a() {
    try {
      return switch (mode) {
        case 0 -> {
          ExperimentalNoticeFragment fragment = (ExperimentalNoticeFragment) owner;
          androidx.fragment.app.s_2 host = fragment.x;
          // With no host, or a host whose f is null, nothing is sent, but Unit is still returned.
          e.h_2 activity = host == null ? null : host.f;
          if (activity != null) {
            Context context = fragment.C();
            String version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            // The template gets arg (the limitation text the dialog passes in), the app
            // versionName, the OS release, the SDK level as a string, and the manufacturer and
            // model joined by a space.
            String body = fragment.k().getString(R.string.bug_report_body,
                (String) this.arg, version, Build.VERSION.RELEASE,
                String.valueOf(Build.VERSION.SDK_INT),
                Build.MANUFACTURER + " " + Build.MODEL);
            UiHelper.sendBugReport(activity, body);
          }
          yield Unit.INSTANCE;
        }
        default -> AssistSession.handleUri((AssistSession) owner, (Uri) this.arg);
      };
    }catch (Throwable exception) {
      // getPackageInfo can throw a checked exception, and rethrow passes any Throwable on
      // unwrapped because the cast to T is erased.
      throw rethrow(exception);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
    throw (T) thrown;
  }
}
