/*
 * Tests CameraRepositoryImpl and PreviewSizeChooser against cameras registered in Robolectric's
 * camera manager. The shadow subclass adds getConcurrentCameraIds, backed by a companion field, so
 * a test can choose which cameras may run together before it queries the repository. addCamera
 * builds each camera with the same orientation, focal lengths, sensor size and zoom range, and
 * changes only facing, flash and output sizes. Both the repository and the chooser read the one
 * manager that addCamera fills.
 */
package com.meldenor.stream.core.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.SizeF
import android.util.Size
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.common.LensFacing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Robolectric's camera manager with concurrent camera sets, which it does not model. */
@Implements(CameraManager::class)
class ShadowConcurrentCameraManager : ShadowCameraManager() {
    /**
     * Returns whatever a test last stored in concurrent. The field is static and nothing here
     * resets it, so a test that depends on it must assign it first.
     */
    @Implementation
    protected fun getConcurrentCameraIds(): Set<Set<String>> = concurrent

    companion object {
        var concurrent: Set<Set<String>> = emptySet()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConcurrentCameraManager::class])
class CameraRepositoryImplTest {

    /**
     * The manager comes from the app's own module provider, so the code under test sees the same
     * shadowed instance that addCamera registers cameras in.
     */
    private val manager = CameraModule.provideCameraManager(ApplicationProvider.getApplicationContext<Context>())

    /**
     * With the default empty size list, the stream configuration map has no output sizes at all.
     */
    private fun addCamera(id: String, facing: Int, flash: Boolean, sizes: List<Size> = emptyList()) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.0f, 6.0f))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        val map = StreamConfigurationMapBuilder.newBuilder()
        sizes.forEach { map.addOutputSize(it) }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(manager).addCamera(id, chars)
    }

    @Test
    fun listsCamerasAndThePairsOfEachConcurrentSet() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, flash = false)
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, flash = false)
        // The ids are given out of order, and the pair 0-1 appears in both sets. The expected
        // result lists each pair once, sorted: the three-camera set yields three pairs, and the
        // two-camera set adds nothing new.
        ShadowConcurrentCameraManager.concurrent = setOf(setOf("2", "0", "1"), setOf("1", "0"))
        val repo: CameraRepository = CameraRepositoryImpl(manager)

        val cameras = repo.listCameras().associateBy { it.id }
        assertEquals(setOf("0", "1", "2"), cameras.keys)
        val back = cameras.getValue("0")
        assertEquals(LensFacing.BACK, back.lensFacing)
        assertEquals(LensFacing.FRONT, cameras.getValue("1").lensFacing)
        assertTrue(back.flashAvailable)
        assertFalse(cameras.getValue("1").flashAvailable)
        // 8 is the upper end of the CONTROL_ZOOM_RATIO_RANGE set in addCamera.
        assertEquals(8f, back.maxZoomRatio)
        // Sensor at 90°: the 4.8 mm side is horizontal, and the 4 mm focal length gives 62°.
        assertEquals(62, back.horizontalFovDegrees)

        assertEquals(
            listOf(DualPair("0", "1"), DualPair("0", "2"), DualPair("1", "2")),
            repo.listDualPairs(),
        )
        // Clearing the sets must empty the result, so the pairs are read from the manager on each
        // call rather than kept from the first call.
        ShadowConcurrentCameraManager.concurrent = emptySet()
        assertEquals(emptyList<DualPair>(), repo.listDualPairs())
    }

    @Test
    fun previewSizePrefersTheLargestSixteenNineWithinTheCap() {
        addCamera(
            "0", CameraCharacteristics.LENS_FACING_BACK, flash = false,
            sizes = listOf(Size(4000, 3000), Size(1920, 1200), Size(1920, 1080), Size(1440, 1080), Size(1280, 720)),
        )
        // With no cap, 1920x1080 wins even though 4000x3000 and 1920x1200 are larger, because
        // neither of those is 16:9.
        assertEquals(Size(1920, 1080), PreviewSizeChooser.choose(manager, "0", null))
        // A 1280x720 cap rules out 1920x1080, which leaves 1280x720 as the largest 16:9 size
        // within it.
        assertEquals(Size(1280, 720), PreviewSizeChooser.choose(manager, "0", Size(1280, 720)))
        // An unknown camera has no sizes: the nominal 1280x720, clamped to the cap.
        assertEquals(Size(640, 480), PreviewSizeChooser.choose(manager, "9", Size(640, 480)))

        // No 16:9 within the cap: the largest that fits; nothing fits: the smallest supported.
        assertEquals(1440 to 1080, PreviewSizeChooser.chooseDimensions(listOf(1440 to 1080, 640 to 480, 4000 to 3000), null, null))
        // Both sizes exceed a 1920x1080 cap, so the smaller of the two, 2560x1440, is returned.
        assertEquals(2560 to 1440, PreviewSizeChooser.chooseDimensions(listOf(3840 to 2160, 2560 to 1440), 1920, 1080))
    }
}
