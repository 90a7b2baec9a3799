package com.meldenor.stream.ui

/** An opened feed: the camera's output size, its sensor orientation and whether it is mirrored. */
data class PreviewConfig(
    val width: Int,
    val height: Int,
    val sensorOrientation: Int,
    val mirror: Boolean,
)
