/*
 * Checks, under Robolectric with native graphics, where a crop delivered from the screenshot
 * service's overlay ends up for each share action. Save should produce a PNG insert into
 * MediaStore, share a chooser carrying a content URI, and copy a clipboard URI. Every case goes
 * through deliver, which connects the service, shows an overlay over a 400 by 800 bitmap, fires
 * the overlay's deliver callback and pumps the main looper until the overlay is gone.
 * assertCropPng then decodes the written bytes and compares their size with the crop.
 */
package app.capture

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import eu.belnevik.circletoshare.capture.OverlayPresenter
import eu.belnevik.circletoshare.capture.ScreenshotAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotStoreTest {
    /**
     * JUnit 4 builds a new test instance for each test, so every test gets its own service and its
     * own cache and resolver state.
     */
    private val service = Robolectric.setupService(ScreenshotAccessibilityService::class.java)
    /**
     * The crop is 100 px wide (110 - 10) and 200 px tall (220 - 20), and assertCropPng expects
     * exactly these dimensions in the output PNG.
     */
    private val crop = Rect(10, 20, 110, 220)

    /** Delivers [crop] of a fresh overlay with [action] and waits until the overlay is gone. */
    private fun deliver(action: ShareAction) {
        // onServiceConnected is not public on AccessibilityService, so it is invoked reflectively
        // here, as the system would on binding, before any overlay is shown.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        service.presentOverlay(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888))
        // The !! fails the test at once if presentOverlay did not publish an overlay.
        val overlay = OverlayPresenter.current!!
        overlay.callbacks!!.onDeliver(action, crop)
        // Polls at most 200 times at 20 ms each, about 4 seconds, and idles the main looper each
        // round so work posted to it gets to run.
        var waited = 0
        while (OverlayPresenter.current != null && waited++ < 200) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // A timeout surfaces here as an overlay that is still current.
        assertNull(OverlayPresenter.current)
    }

    private fun assertCropPng(bytes: ByteArray) {
        // decodeByteArray returns null for bytes that are not an image, so a broken file fails on
        // the width read.
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(crop.width(), png.width)
        assertEquals(crop.height(), png.height)
    }

    @Test
    fun saveInsertsPngOfTheCrop() {
        val resolver = shadowOf(service.contentResolver)
        val out = ByteArrayOutputStream()
        // The shadow resolver hands out row id 1 for the first insert, so this stream receives the
        // bytes that get written for that row.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out)
        deliver(ShareAction.SAVE)
        // single() also fails if the save made more than one insert.
        val insert = resolver.insertStatements.single()
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(ScreenshotStore.screenshotDir, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertCropPng(out.toByteArray())
    }

    @Test
    fun shareDropsOldShotsStartsChooserWithFileUriAndCopyClipsIt() {
        val old = File(service.cacheDir, "shots/old.png").apply { parentFile!!.mkdirs(); writeText("x") }
        // 3,700,000 ms puts the file about 61.7 minutes in the past, and the test expects the
        // share to delete it.
        old.setLastModified(System.currentTimeMillis() - 3_700_000L)
        deliver(ShareAction.SHARE)
        // The shadow application records started intents, and the chooser is the first of them.
        val chooser = shadowOf(service.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val shots = File(service.cacheDir, "shots").listFiles()!!
        // single() proves two things: old.png was removed, and exactly one new shot was written.
        assertCropPng(shots.single().readBytes())

        deliver(ShareAction.COPY)
        val clip = service.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("eu.belnevik.circletoshare.fileprovider", clip.getItemAt(0).uri.authority)
        // Two files remain, because the shot from the share is still fresh and is kept next to the
        // one from the copy.
        assertEquals(2, File(service.cacheDir, "shots").listFiles()!!.size)
    }
}
