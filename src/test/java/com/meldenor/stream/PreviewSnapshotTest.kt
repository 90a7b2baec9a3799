/*
 * Runs MainActivity under Robolectric from launch to a saved snapshot and checks the result in the
 * media store. The test finds the compositor preview view in the window, hands it a surface the
 * size of the view, and waits until a frame has been drawn. It then dismisses the first-start
 * dialog and taps the picture. Finally it checks for the toast and for exactly one finished JPEG
 * whose pixel size equals the drawn frame's content size. Order matters, because the dialog sits
 * over the Preview and a tap before any frame exists would have nothing to save.
 */
package com.meldenor.stream

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.core.gl.giveSurface
import com.meldenor.stream.core.gl.setEglNoSurface
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A snapshot from the Preview, as MainActivity shows it, saved to the host's media store. */
@RunWith(RobolectricTestRunner::class)
class PreviewSnapshotTest {
    // Effects run on the main thread, as the app's own dispatcher has them: the toast after the save's IO hop needs it.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits up to 20 seconds. Each check idles the main looper first, so work posted to the main
     * thread runs between checks and the condition has a chance to become true.
     */
    private fun await(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    @Test
    fun aTapOnThePreviewSavesTheFrameToTheGallery() {
        setEglNoSurface()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var view: CompositorPreviewView? = null
        // A depth-first walk of the view tree that returns the first CompositorPreviewView it
        // meets. Views of other types that are not ViewGroups give null, which lets
        // firstNotNullOfOrNull move on to the next sibling.
        fun find(v: View): CompositorPreviewView? =
            v as? CompositorPreviewView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The view may not be in the hierarchy right after launch, so the tree is searched again
        // on every poll until it turns up.
        await {
            scenario.onActivity { view = find(it.window.decorView) }
            view != null
        }
        val preview = view!!
        // Runs on the activity's thread and uses the view's own measured width and height.
        scenario.onActivity { preview.giveSurface(preview.width, preview.height) }
        // Tapping is only meaningful once drawnPreviewFrame reports a sequence above zero.
        await { preview.drawnPreviewFrame().sequence > 0 }
        // A first start shows the release notes over the Preview.
        await { compose.onAllNodesWithText("Got it").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Got it").performClick()
        // On the picture, clear of the controls that the default small screen crowds around its middle.
        compose.onRoot().performTouchInput { click(Offset(centerX, height * 0.3f)) }
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Frame saved to gallery", ShadowToast.getTextOfLatestToast())
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING)
        // Exactly one image row is expected, and IS_PENDING equal to 0 means the insert was
        // completed rather than left pending.
        app.contentResolver.query(images, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(0, it.getInt(1))
            val uri = ContentUris.withAppendedId(images, it.getLong(0))
            val jpeg = app.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() }
            // FF D8 is the JPEG start-of-image marker; masking with 0xFF turns Kotlin's signed
            // bytes into 0..255 so they compare with the literals.
            assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { b -> b.toInt() and 0xFF })
            // The frame's 16:9 content, cropped out of the screen-sized grab.
            val saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            val frame = preview.drawnPreviewFrame()
            assertEquals(frame.contentWidth to frame.contentHeight, saved.width to saved.height)
        }
        // Closing the scenario ends the activity.
        scenario.close()
    }
}
