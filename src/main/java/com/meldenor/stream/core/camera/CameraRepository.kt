package com.meldenor.stream.core.camera

import com.meldenor.stream.core.common.CameraInfo

/** The device's cameras and the pairs of them that can stream at the same time. */
interface CameraRepository {
    fun listCameras(): List<CameraInfo>

    fun listDualPairs(): List<DualPair>
}

/** Two cameras that can run together: feed A and feed B of dual mode. */
data class DualPair(val cameraIdA: String, val cameraIdB: String)
