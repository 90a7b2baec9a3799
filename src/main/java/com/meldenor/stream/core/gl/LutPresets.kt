package com.meldenor.stream.core.gl

/**
 * Generates [CubeLut]s for [LutPreset]s in code, so a preset needs no `.cube` file.
 * Each lattice point is mapped through a per-channel or luminance-based transform;
 * the domain is `[0..1]` on every channel.
 */
object LutPresets {

    /** Lattice side length of every generated LUT. */
    const val SIZE = 17

    /**
     * Output order matches .cube files: red varies fastest, then green, then blue, so entry
     * (r,g,b) starts at index ((b·17+g)·17+r)·3.
     */
    fun generate(preset: LutPreset): CubeLut {
        // SIZE³ lattice points, three floats (RGB) each.
        // 17³ = 4913 lattice points × 3 channels = 14739 floats.
        val data = FloatArray(SIZE * SIZE * SIZE * 3)
        var i = 0
        for (b in 0 until SIZE) {        // slowest axis
            for (g in 0 until SIZE) {
                for (r in 0 until SIZE) { // fastest axis
                    // Dividing by SIZE−1 puts index 0 at exactly 0 and index 16 at exactly 1;
                    // index 8 gives 0.5.
                    val rn = r / (SIZE - 1f)
                    val gn = g / (SIZE - 1f)
                    val bn = b / (SIZE - 1f)
                    val out = transform(preset, rn, gn, bn)
                    data[i++] = out[0]; data[i++] = out[1]; data[i++] = out[2]
                }
            }
        }
        return CubeLut(SIZE, floatArrayOf(0f, 0f, 0f), floatArrayOf(1f, 1f, 1f), data)
    }

    private fun transform(p: LutPreset, r: Float, g: Float, b: Float): FloatArray = when (p) {
        LutPreset.NONE -> floatArrayOf(r, g, b)
        LutPreset.WARM -> floatArrayOf(
            clamp01(r * 1.06f + 0.02f),
            clamp01(g * 1.01f),
            clamp01(b * 0.92f),
        )
        LutPreset.COOL -> floatArrayOf(
            clamp01(r * 0.92f),
            clamp01(g * 1.01f),
            clamp01(b * 1.06f + 0.02f),
        )
        LutPreset.TEAL_ORANGE -> {
            // Cyan-teal shadows, warm highlights.
            val luma = luma(r, g, b)
            // Dark inputs weight the teal shift and bright inputs the warm one; luma 0.25 gives
            // shift 0.75.
            val shift = 1f - luma
            floatArrayOf(
                clamp01(r + luma * 0.10f - shift * 0.06f),
                clamp01(g + shift * 0.02f),
                clamp01(b + shift * 0.10f - luma * 0.06f),
            )
        }
        LutPreset.BW -> {
            val luma = luma(r, g, b)
            // No clamp is needed here: the weights sum to 1, so luma of inputs in [0..1] stays in
            // [0..1].
            floatArrayOf(luma, luma, luma)
        }
        LutPreset.VIVID -> {
            // Pump saturation around luma.
            val luma = luma(r, g, b)
            // For pure red, luma is 0.299, red becomes 1.21 and green −0.09, so clamping sets them
            // to 1 and 0.
            val s = 1.3f
            floatArrayOf(
                clamp01(luma + (r - luma) * s),
                clamp01(luma + (g - luma) * s),
                clamp01(luma + (b - luma) * s),
            )
        }
        LutPreset.SEPIA -> {
            val luma = luma(r, g, b)
            floatArrayOf(clamp01(luma * 1.07f), clamp01(luma * 0.74f), clamp01(luma * 0.43f))
        }
    }

    private fun clamp01(v: Float): Float = when {
        v < 0f -> 0f
        v > 1f -> 1f
        else -> v
    }

    private fun luma(r: Float, g: Float, b: Float): Float =
        0.299f * r + 0.587f * g + 0.114f * b
}
