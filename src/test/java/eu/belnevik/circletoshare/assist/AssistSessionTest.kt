package eu.belnevik.circletoshare.assist

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Binder
import android.provider.MediaStore
import android.widget.TextView
import app.capture.ShareAction
import eu.belnevik.circletoshare.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistSessionTest {

    @Test
    fun screenshotShowsCropOverlayAndDeliverySavesAndNoScreenshotSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        val session = AssistSession(app)
        // The system's side of the session (its token and manager service) stands in for the host.
        val manager = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
        ReflectionHelpers.setField(session, "mSystemService",
            Proxy.newProxyInstance(manager.classLoader, arrayOf(manager)) { _, method, _ -> if (method.returnType == Boolean::class.javaPrimitiveType) true else null })
        ReflectionHelpers.setField(session, "mToken", Binder())
        session.onCreate()
        session.onHandleScreenshot(null)
        assertEquals(app.getString(R.string.capture_failed),
            ReflectionHelpers.getField<TextView>(session.cropView, "hintView").text.toString())
        val shot = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        session.onHandleScreenshot(shot)
        val view = session.cropView!!
        assertTrue(view.bitmap!!.sameAs(shot))

        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out)
        view.callbacks!!.onDeliver(ShareAction.SAVE, Rect(0, 0, 100, 100))
        var waited = 0
        while (out.size() == 0 && waited++ < 200) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("image/png", shadowOf(app.contentResolver).insertStatements.single().contentValues
            .getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(out.size() > 0)
    }
}
