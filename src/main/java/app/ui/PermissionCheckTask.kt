/*
 * Runs in one of two roles. Built from a Uri (kind 0), it looks up the folder's display name and
 * checks for a persisted write grant whose root document allows creating children. It then picks
 * the text to show and posts a kind 1 task carrying that text to the UI thread. Kind 1 sets the
 * text only if its request id is still the activity's latest and the activity is not destroyed, so
 * results from older requests are dropped.
 */
package app.ui

import android.net.Uri
import android.provider.DocumentsContract
import android.widget.TextView
import app.capture.ScreenshotStore
import eu.belnevik.circletoshare.MainActivity

class PermissionCheckTask : Runnable {
    public override fun run() {
        when (kind) {
            1 -> {
                if (requestId == activity.latestRequestId) {
                    if (activity.isDestroyed) {
                        return
                    }
                    textView.setText(value as String)
                    return
                }
            }

            0 -> {
                val uri: Uri = value as Uri
                val displayName: String? = ScreenshotStore.queryDisplayName(activity, uri)
                // Any exception from the resolver or the cursor counts as having no usable access.
                val writable: Boolean = runCatching {
                    val uriPermissions = activity.contentResolver.persistedUriPermissions
                    var canCreate = false
                    if (uriPermissions.size != 0) {
                        // Only a grant for this exact Uri that includes write access qualifies.
                        val any = uriPermissions.any { it.uri == uri && it.isWritePermission }
                        if (any) {
                            // The flags of the root document must include
                            // FLAG_DIR_SUPPORTS_CREATE. A null or empty cursor leaves the result
                            // false.
                            activity.contentResolver.query(
                                ScreenshotStore.toRootDocumentUri(uri),
                                arrayOf<String>("flags"),
                                null,
                                null, null
                            )?.use { cursor ->
                                if (cursor.moveToFirst() && cursor.getInt(0) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE != 0) {
                                    canCreate = true
                                }
                            }
                        }
                    }
                    canCreate
                }.getOrDefault(false)
                // With access, the display name is shown, or the Uri string when there is no name.
                // Without access, one of two string resources is used, and the name is filled in
                // when it is known.
                val label: String? = if (writable) {
                    displayName ?: uri.toString()
                } else if (displayName != null) {
                    activity.getString(2131755292, displayName)
                } else {
                    activity.getString(2131755293)
                }

                // requestId travels with the text so the UI step can tell whether it is still
                // current.
                activity.runOnUiThread(
                    PermissionCheckTask(
                        requestId, activity, textView, label!!
                    )
                )
            }
        }
        return
    }

    /**
     * value holds a Uri for kind 0 and a String for kind 1, and both share one field typed
     * Comparable.
     */
    private constructor(kind: Int, requestId: Int, activity: MainActivity, textView: TextView, value: Comparable<*>) {
        this.kind = kind
        this.requestId = requestId
        this.activity = activity
        this.textView = textView
        this.value = value
    }

    constructor(requestId: Int, activity: MainActivity, textView: TextView, value: String) : this(1, requestId, activity, textView, value) {
    }

    constructor(activity: MainActivity, value: Uri, requestId: Int, textView: TextView) : this(0, requestId, activity, textView, value) {
    }

    private val value: Comparable<*>
    private val activity: MainActivity
    private val requestId: Int
    private val kind: Int
    private val textView: TextView
}
