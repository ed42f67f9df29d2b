/*
 * Writes cropped screenshots. SAVE goes to the folder picked under the pref save_dir (a document
 * tree) or else to MediaStore Pictures/Screenshots; SHARE and COPY write to cacheDir/shots and
 * hand the file on through the FileProvider, after dropping shots older than an hour. The work
 * runs on a worker thread through CaptureTask, and the result comes back on the main thread.
 */
package app.capture

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.ui.ScrollshotUtils
import eu.belnevik.circletoshare.R
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object ScreenshotStore {
    /** MediaStore folder used when no save folder is picked. */
    val screenshotDir: String = Environment.DIRECTORY_PICTURES + "/Screenshots"

    val mainHandler = Handler(Looper.getMainLooper())

    private val worker = Executors.newSingleThreadExecutor()

    /** Crops [bitmap] to [crop] (the whole bitmap when null) and handles it on a worker thread. */
    fun executeAsync(context: Context, bitmap: Bitmap, crop: Rect?, action: ShareAction, caller: String?,
                     callback: (Result<CapturedImage>) -> Any?) {
        val rect = crop ?: Rect(0, 0, bitmap.width, bitmap.height)
        @Suppress("UNCHECKED_CAST")
        worker.execute(CaptureTask(context.applicationContext, bitmap, rect, action, caller) {
            callback(it as Result<CapturedImage>)
        })
    }

    /**
     * Writes the cropped region. With save_per_app on, [caller] (the app on screen) names a
     * subfolder of the MediaStore folder or prefixes the file name in a picked folder.
     */
    fun processScreenshot(context: Context, bitmap: Bitmap, crop: Rect, action: ShareAction, caller: String?): CapturedImage {
        val rect = Rect(crop)
        if (!rect.intersect(0, 0, bitmap.width, bitmap.height) || rect.width() < 1 || rect.height() < 1) {
            throw IOException("empty crop")
        }
        val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
        val prefs = context.getSharedPreferences("cts", Context.MODE_PRIVATE)
        val perApp = if (prefs.getBoolean("save_per_app", false)) caller else null
        val name = "Screenshot_" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".png"
        if (action != ShareAction.SAVE) {
            BackgroundTask(context, 0).run()
            val dir = File(context.cacheDir, "shots").apply { mkdirs() }
            val file = File(dir, "crop-" + System.currentTimeMillis() + ".png")
            file.outputStream().use { write(cropped, it) }
            return CapturedImage(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file), name)
        }
        val resolver = context.contentResolver
        val tree = prefs.getString("save_dir", null)?.let { Uri.parse(it) }
        if (tree != null) {
            val fileName = if (perApp != null) "${perApp}_$name" else name
            val uri = DocumentsContract.createDocument(resolver, toRootDocumentUri(tree), "image/png", fileName)
                ?: throw IOException("the folder refused the image")
            (resolver.openOutputStream(uri) ?: throw IOException("no stream")).use { write(cropped, it) }
            return CapturedImage(uri, fileName)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (perApp != null) "$screenshotDir/$perApp" else screenshotDir)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("the gallery refused the image")
        try {
            (resolver.openOutputStream(uri) ?: throw IOException("no stream")).use { write(cropped, it) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return CapturedImage(uri, name)
    }

    private fun write(bitmap: Bitmap, stream: OutputStream) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw IOException("the image could not be written")
    }

    /** SHARE opens the chooser, COPY puts the URI on the clipboard; a saved image needs nothing more. */
    fun shareOrCopy(context: Context, action: ShareAction, image: CapturedImage) {
        when (action) {
            ShareAction.SHARE -> {
                val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                send.clipData = ClipData.newRawUri(image.label, image.uri)
                context.startActivity(Intent.createChooser(send, context.getString(R.string.share_chooser_title))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            ShareAction.COPY -> {
                ScrollshotUtils.copyToClipboard(context,
                    ClipData.newUri(context.contentResolver, image.label, image.uri), R.string.toast_image_copied)
            }
            ShareAction.SAVE -> Unit
        }
    }

    /** The tree's root document, readable through the tree's grant. */
    fun toRootDocumentUri(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))

    /** The tree's root document as a plain document URI, to start the folder picker there. */
    fun rootDocumentUri(tree: Uri): Uri =
        DocumentsContract.buildDocumentUri(tree.authority, DocumentsContract.getTreeDocumentId(tree))

    /** The root document's display name, or null when it can't be read. */
    fun queryDisplayName(context: Context, tree: Uri): String? = runCatching {
        context.contentResolver.query(toRootDocumentUri(tree),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    /** The folder path inside its volume, e.g. "Pictures/Shots" for "primary:Pictures/Shots". */
    fun folderLabel(tree: Uri): String? = runCatching {
        DocumentsContract.getTreeDocumentId(tree).substringAfter(':').ifEmpty { null }
    }.getOrNull()
}
