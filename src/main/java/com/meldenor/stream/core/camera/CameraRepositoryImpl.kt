package com.meldenor.stream.core.camera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.ConcurrentCameraCombination
import com.meldenor.stream.core.common.LensFacing
import javax.inject.Inject
import kotlin.math.atan
import kotlin.math.roundToInt

class CameraRepositoryImpl @Inject constructor(
    private val cameraManager: CameraManager,
) : CameraRepository {

    /**
     * Throws [CameraAccessException] if enumeration itself fails.
     * Individual camera characteristics failures are logged and skipped; all-fail throws
     * [IllegalStateException] so the caller knows enumeration produced nothing usable.
     */
    @Throws(CameraAccessException::class)
    override fun listCameras(): List<CameraInfo> {
        val cameraIds: Array<String> = cameraManager.cameraIdList
        // Only the most recent failure is kept, and only as the cause of the all-failed exception.
        var lastError: Exception? = null

        // Failed IDs are dropped, so the result can be shorter than cameraIds. The surviving
        // entries keep the ID list's order.
        val results = cameraIds.mapNotNull { id ->
            try {
                val chars = cameraManager.getCameraCharacteristics(id)
                CameraInfo(
                    id                      = id,
                    lensFacing              = lensFacing(chars),
                    isLogicalMultiCamera    = isLogicalMultiCamera(chars),
                    physicalCameraIds       = chars.physicalCameraIds,
                    sensorOrientation       = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                    horizontalFovDegrees    = horizontalFovDegrees(chars),
                    videoStabilizationSupported = videoStabilizationSupported(chars),
                    flashAvailable          = flashAvailable(chars),
                    maxZoomRatio            = maxZoomRatio(chars),
                )
            } catch (e: Exception) {
                // Do not crash the whole enumeration for one bad camera ID.
                // Log with stack trace so diagnostics beyond the message string are preserved.
                lastError = e
                Log.w(DIAG_TAG, "getCameraCharacteristics failed for id=$id — skipping this camera", e)
                null
            }
        }

        // If the device reports at least one camera ID but we could not read any characteristics
        // at all, treat this as a hard failure rather than returning an empty list.
        // An empty result from a device with no camera IDs is silently valid.
        if (results.isEmpty() && cameraIds.isNotEmpty()) {
            // Thrown only when IDs exist but none could be read. A partial failure still returns
            // the readable cameras.
            throw IllegalStateException(
                "All ${cameraIds.size} camera id(s) failed characteristics lookup",
                lastError,
            )
        }

        return results
    }

    /**
     * Device-level gate for concurrent streaming. Returns the empty list on any query failure
     * and logs the failure at WARN.
     */
    fun getConcurrentCameraCombinations(): List<ConcurrentCameraCombination> =
        try {
            // Sorting gives each combination the same ID order whatever the Set's iteration order
            // is.
            cameraManager.concurrentCameraIds.map { ids ->
                ConcurrentCameraCombination(ids.sorted())
            }
        } catch (e: Exception) {
            Log.w(DIAG_TAG, "concurrentCameraIds query failed — dual camera unavailable on this device", e)
            emptyList()
        }

    /**
     * Every two cameras of a concurrent combination form a pair, in the combination's sorted ID
     * order; a pair offered by several combinations is listed once.
     */
    override fun listDualPairs(): List<DualPair> =
        getConcurrentCameraCombinations().flatMap { combination ->
            val ids = combination.cameraIds
            ids.indices.flatMap { i -> (i + 1 until ids.size).map { j -> DualPair(ids[i], ids[j]) } }
        }.distinct()

    private fun lensFacing(chars: CameraCharacteristics): LensFacing =
        when (chars.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_BACK     -> LensFacing.BACK
            CameraCharacteristics.LENS_FACING_FRONT    -> LensFacing.FRONT
            // Any value not listed, including a missing key, maps to UNKNOWN.
            CameraCharacteristics.LENS_FACING_EXTERNAL -> LensFacing.EXTERNAL
            else -> LensFacing.UNKNOWN
        }

    private fun horizontalFovDegrees(chars: CameraCharacteristics): Int? = Companion.horizontalFovDegrees(
        focalLengths      = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS),
        sensorWidthMm     = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width,
        sensorHeightMm    = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.height,
        sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
    )

    private fun isLogicalMultiCamera(chars: CameraCharacteristics): Boolean =
        chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
            ?: false

    /**
     * Any mode other than OFF counts as supported.
     */
    private fun videoStabilizationSupported(chars: CameraCharacteristics): Boolean =
        chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            ?.any { it != CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF }
            ?: false

    /**
     * Comparing with true makes a missing key read as false.
     */
    private fun flashAvailable(chars: CameraCharacteristics): Boolean =
        chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

    /**
     * Null when the device does not report a zoom ratio range.
     */
    private fun maxZoomRatio(chars: CameraCharacteristics): Float? =
        chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper

    companion object {
        private const val DIAG_TAG = "MeldeNorDiag"

        /**
         * Computes the horizontal field of view in degrees from [focalLengths][CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS]
         * and [physical sensor size][CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE].
         *
         * The physical size is reported in the sensor's native orientation relative to the device's
         * natural (portrait) frame: width = sensor pixel columns × pixel pitch, height = rows × pitch.
         * [sensorOrientation] (0, 90, 180, 270) describes how the sensor's rows/cols map to the device
         * frame. For odd multiples of 90 the columns drive the horizontal FOV, so we swap the dimensions.
         *
         * When the focal lengths or [SENSOR_INFO_PHYSICAL_SIZE] are absent, returns null
         * rather than guessing.
         */
        internal fun horizontalFovDegrees(
            focalLengths: FloatArray?,
            sensorWidthMm: Float?,
            sensorHeightMm: Float?,
            sensorOrientation: Int,
        ): Int? {
            // The shortest focal length gives the widest field of view. An empty or absent array
            // yields null.
            val minFocalMm = focalLengths?.minOrNull() ?: return null
            // A zero or negative focal length has no meaningful angle and would divide by zero
            // below, so it returns null like missing data.
            if (sensorWidthMm == null || sensorHeightMm == null || minFocalMm <= 0f) return null

            val isRotated = (sensorOrientation % 180 != 0) // 90° or 270°: sensor rows ↔ device height
            val horizontalSensorMm = if (isRotated) sensorHeightMm else sensorWidthMm

            // Pinhole model: FOV = 2·atan(sensor / (2·focal)). For a 6.4 mm side and a 4.0 mm
            // focal length, 2·atan(0.8) ≈ 77.3°, which rounds to 77.
            return Math.toDegrees(atan(horizontalSensorMm / (minFocalMm * 2.0)) * 2.0)
                .roundToInt()
        }
    }
}
