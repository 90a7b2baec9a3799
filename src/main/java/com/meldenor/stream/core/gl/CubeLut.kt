package com.meldenor.stream.core.gl

import kotlin.math.roundToInt

/**
 * A 3D colour LUT of [size]³ lattice points. [data] holds RGB triples with red varying fastest,
 * then green, then blue, as in `.cube` files; input colours map onto the lattice over
 * [domainMin]..[domainMax] per channel.
 */
class CubeLut(
    val size: Int,
    val domainMin: FloatArray,
    val domainMax: FloatArray,
    val data: FloatArray,
) {
    /**
     * Flattens the lattice into an RGBA8 atlas `size·size` wide and `size` high: blue slice `b`
     * occupies columns `b·size until (b+1)·size`, red runs along a slice's columns and green down
     * its rows.
     */
    fun pack(): PackedLut {
        val width = size * size
        val pixels = ByteArray(width * size * 4)
        for (b in 0 until size) {
            for (g in 0 until size) {
                for (r in 0 until size) {
                    val src = ((b * size + g) * size + r) * 3
                    val dst = (g * width + b * size + r) * 4
                    for (c in 0 until 3) pixels[dst + c] = toByte(data[src + c])
                    pixels[dst + 3] = 0xFF.toByte()
                }
            }
        }
        val scale = FloatArray(3) { 1f / (domainMax[it] - domainMin[it]) }
        val offset = FloatArray(3) { -domainMin[it] * scale[it] }
        return PackedLut(width, size, pixels, scale, offset)
    }

    private fun toByte(v: Float): Byte = (v.coerceIn(0f, 1f) * 255f).roundToInt().toByte()

    companion object {
        /** Lattice sizes the `.cube` format allows. */
        private val SIZE_RANGE = 2..256
        private val WHITESPACE = Regex("\\s+")

        /**
         * Reads a `.cube` text: `TITLE`, `LUT_3D_SIZE`, `DOMAIN_MIN`/`DOMAIN_MAX` and the data rows;
         * `#` comments and other keywords are skipped. Returns null for a 1D LUT, a missing or
         * out-of-range size, an empty domain, a malformed row, or a row count other than size³.
         */
        fun parse(text: String): CubeLut? {
            var size = 0
            val min = floatArrayOf(0f, 0f, 0f)
            val max = floatArrayOf(1f, 1f, 1f)
            var data: FloatArray? = null
            var count = 0
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith('#')) continue
                val parts = line.split(WHITESPACE)
                when (parts[0]) {
                    "TITLE" -> Unit
                    "LUT_1D_SIZE" -> return null
                    "LUT_3D_SIZE" -> size = parts.getOrNull(1)?.toIntOrNull() ?: return null
                    "DOMAIN_MIN" -> readTriple(parts, min) ?: return null
                    "DOMAIN_MAX" -> readTriple(parts, max) ?: return null
                    else -> {
                        if (parts[0].first().isLetter()) continue
                        // Data rows follow the header, so the size is known by the first one.
                        if (size !in SIZE_RANGE || parts.size != 3) return null
                        val into = data ?: FloatArray(size * size * size * 3).also { data = it }
                        if (count == into.size) return null
                        for (p in parts) into[count++] = p.toFloatOrNull() ?: return null
                    }
                }
            }
            val values = data ?: return null
            if (count != values.size || values.size != size * size * size * 3) return null
            if ((0 until 3).any { max[it] <= min[it] }) return null
            return CubeLut(size, min, max, values)
        }

        private fun readTriple(parts: List<String>, into: FloatArray): Unit? {
            if (parts.size != 4) return null
            for (i in 0 until 3) into[i] = parts[i + 1].toFloatOrNull() ?: return null
            return Unit
        }
    }
}
