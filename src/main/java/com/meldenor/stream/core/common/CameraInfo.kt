package com.meldenor.stream.core.common

data class CameraInfo(
    val id: String,
    val lensFacing: LensFacing,
    val isLogicalMultiCamera: Boolean,
    val physicalCameraIds: Set<String>,
    val sensorOrientation: Int,
    /** Horizontal field of view in degrees; null when unknown. */
    val horizontalFovDegrees: Int? = null,
    val videoStabilizationSupported: Boolean = false,
    /** Whether the camera has a flash unit. */
    val flashAvailable: Boolean = false,
    /** Maximum zoom ratio; null when unknown. */
    val maxZoomRatio: Float? = null
)
