/*
 * Checks ScreenCapture.cropPlan. It compares the DrawnPreviewFrame recorded before and after a
 * grab with the grab's size, then decides whether to crop to the drawn area and whether the
 * uncropped image is still acceptable.
 */
package com.meldenor.stream.overlay

import com.meldenor.stream.core.gl.DrawnPreviewFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScreenCaptureTest {

    @Test
    fun cropPlanCutsLetterboxOnlyWhenTheFrameHeld() {
        val boxed = DrawnPreviewFrame(1080, 2400, 0, 420, 1080, 1560, sequence = 7)
        // Only the sequence differs between the two frames, so the geometry held and the drawn
        // rect is cropped.
        val plan = ScreenCapture.cropPlan(boxed, boxed.copy(sequence = 9), 1080, 2400)
        assertArrayEquals(intArrayOf(0, 420, 1080, 1560), plan.rect)
        assertEquals(true, plan.okWithoutCrop)

        val full = DrawnPreviewFrame(1080, 2400, 0, 0, 1080, 2400, sequence = 3)
        // When drawing fills the whole frame, there is nothing to crop and the full image is fine.
        ScreenCapture.cropPlan(full, full, 1080, 2400).let { assertNull(it.rect); assertEquals(true, it.okWithoutCrop) }
        // Geometry changed during the grab, nothing drawn yet, or a grab of another size: keep it whole.
        val rotated = DrawnPreviewFrame(2400, 1080, 420, 0, 1560, 1080, sequence = 8)
        // A rotated frame, empty frames, or a grab at half size give no crop, and the image is not
        // accepted whole.
        for (p in listOf(
            ScreenCapture.cropPlan(boxed, rotated, 1080, 2400),
            ScreenCapture.cropPlan(DrawnPreviewFrame(), DrawnPreviewFrame(), 1080, 2400),
            ScreenCapture.cropPlan(boxed, boxed, 540, 1200),
        )) {
            assertNull(p.rect)
            assertEquals(false, p.okWithoutCrop)
        }
    }
}
