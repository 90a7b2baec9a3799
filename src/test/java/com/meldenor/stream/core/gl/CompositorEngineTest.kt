/*
 * Drives CompositorEngine and CompositorPreviewView under Robolectric, using awaitGl to wait out
 * the GL thread and idling the main looper to deliver callbacks. The first test follows the layout
 * setters through to the inset rectangle reported in view pixels. The second gives the view a
 * surface before its callback is set, checks that it gets bound and drawn, and checks that
 * destroying it clears the drawn frame at once.
 */
package com.meldenor.stream.core.gl

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompositorEngineTest {

    private lateinit var engine: CompositorEngine

    @Before
    fun setUp() {
        // Must run before the engine is built, since the engine reads EGL_NO_SURFACE and
        // Robolectric leaves it unset.
        setEglNoSurface()
        engine = CompositorEngine()
    }

    @After
    fun tearDown() = engine.release()

    /** Returns once the GL thread has run everything posted before. */
    private fun awaitGl() = assertTrue(engine.clearEncoderTargetAndWait())

    @Test
    fun layoutSettingsReachTheRendererAndComeBackAsTheInsetRect() {
        var feeds: Pair<PreviewSurface, PreviewSurface>? = null
        engine.setOnSurfacesReady { a, b -> feeds = a to b }
        engine.start()
        engine.setPreview(Surface(SurfaceTexture(false)), 2000, 1200)
        awaitGl()
        // The surfaces-ready callback arrives through the main looper, so the looper must be idled
        // before feeds is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(feeds!!.first.surface !== feeds!!.second.surface)
        // Single mode draws no inset.
        assertEquals(InsetScreenRect.UNSET, engine.insetScreenRect())

        engine.setConfiguredOutputSize(1000, 500)
        engine.setDualMode(true)
        engine.setInsetCorner(InsetCorner.TOP_LEFT)
        engine.setInsetMargins(10, 20)
        // With fraction 0.25 the inset is 250 by 125 canvas px, which is 500 by 250 on screen at
        // scale 2. Margins of 10 and 20 become 20 and 40 view px, so the top-left rect starts at x
        // 20 and y 100 + 40 = 140.
        engine.setInsetSizeFraction(0.25f)
        awaitGl()
        // The 1000x500 canvas fits the 2000x1200 view at scale 2, letterboxed 100 px top and bottom.
        assertEquals(InsetScreenRect(20f, 140f, 520f, 390f), engine.insetScreenRect())

        engine.setInsetShape(InsetShape.CIRCLE)
        engine.setInsetCorner(InsetCorner.BOTTOM_RIGHT)
        // The circle takes a square of the shorter side, 250 view px. It sits 20 px from the right
        // edge and 40 px above the letterboxed bottom at 1100. It is read right after the setters,
        // with no awaitGl in between.
        assertEquals(InsetScreenRect(1730f, 810f, 1980f, 1060f), engine.insetScreenRect())
        assertTrue(engine.maxLutTextureSize() > 0)
    }

    @Test
    fun theViewBindsASurfaceThatCameBeforeTheStartAndFreesItBeforeItsDestroyReturns() {
        val view = CompositorPreviewView(ApplicationProvider.getApplicationContext(), engine)
        val holder = view.giveSurface(1280, 720)
        view.setOnSurfacesReady { _, _ -> }
        // The frame that the bind schedules is queued behind the first wait.
        repeat(2) { awaitGl() }
        assertEquals(1280, view.drawnPreviewFrame().viewWidth)
        // No wait follows surfaceDestroyed, so the frame must already be back to its defaults when
        // the call returns.
        view.surfaceDestroyed(holder)
        assertEquals(DrawnPreviewFrame(), view.drawnPreviewFrame())
    }
}
