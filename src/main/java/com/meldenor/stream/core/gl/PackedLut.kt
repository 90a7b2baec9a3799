package com.meldenor.stream.core.gl

/**
 * A 3D LUT flattened to a 2D atlas of `widthPx × heightPx` pixels, ready for GPU upload,
 * together with the per-channel domain scale and offset used to map input colors into it.
 */
class PackedLut(
    val widthPx: Int,
    val heightPx: Int,
    val pixels: ByteArray,
    val domainScale: FloatArray = floatArrayOf(1f, 1f, 1f),
    val domainOffset: FloatArray = floatArrayOf(0f, 0f, 0f),
)
