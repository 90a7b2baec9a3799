/*
 * Checks CubeLut parsing of .cube text, its packing into an RGBA atlas, the rejection of files
 * whose shape or numbers are off, and the built-in LutPreset looks. The cube helper writes the
 * lattice with red varying fastest and blue slowest, the row order the parser is expected to read.
 * It can also stop early to make a file with missing rows.
 */
package com.meldenor.stream.core.gl

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CubeLutTest {

    /**
     * The header holds a comment line and a quoted title containing '#', which the parser must get
     * past. Each coordinate is index / (size - 1), so size 2 writes 0.0 and 1.0.
     */
    private fun cube(size: Int, rows: Int = size * size * size, header: String = "") = buildString {
        append("# made by hand\nTITLE \"Test #1\"\n$header")
        append("LUT_3D_SIZE $size\n\n")
        var n = 0
        for (b in 0 until size) for (g in 0 until size) for (r in 0 until size) {
            // The check comes before the append, so rows = 26 writes exactly 26 rows.
            if (n++ == rows) return@buildString
            append("${r / (size - 1f)} ${g / (size - 1f)} ${b / (size - 1f)}\n")
        }
    }

    @Test
    fun parsesACubeFileAndPacksItIntoTheAtlas() {
        val lut = CubeLut.parse(cube(2, header = "DOMAIN_MIN 0 0 0\nDOMAIN_MAX 2 2 2\n"))!!
        assertEquals(2, lut.size)
        // Size 2 has 2³ = 8 lattice points of three floats each, 24 in all.
        assertEquals(24, lut.data.size)

        val packed = lut.pack()
        assertEquals(4, packed.widthPx)
        // The blue slices sit side by side: 2 × 2 = 4 px wide and 2 px tall.
        assertEquals(2, packed.heightPx)
        // A domain of 0 to 2 gives a scale of 1 / (2 - 0) = 0.5 and an offset of 0, which maps
        // inputs back into 0..1.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5f), packed.domainScale, 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), packed.domainOffset, 0f)
        // Pixel (x = b·size + r, y = g) holds lattice point (r, g, b): here r=1, g=1, b=1.
        val px = (1 * 4 + 1 * 2 + 1) * 4
        // Bytes are masked with 0xFF because Kotlin bytes are signed. A value of 1.0 comes out as
        // 255, and alpha is 255.
        assertEquals(listOf(255, 255, 255, 255), (0 until 4).map { packed.pixels[px + it].toInt() and 0xFF })
        // r=1, g=0, b=1.
        val px2 = (0 * 4 + 1 * 2 + 1) * 4
        assertEquals(listOf(255, 0, 255), (0 until 3).map { packed.pixels[px2 + it].toInt() and 0xFF })
    }

    @Test
    fun rejectsWrongSizesAndMalformedFiles() {
        // Each of these must give null: 26 rows for a size-3 lattice that needs 27, 9 rows for
        // size 2, a word where a number belongs, a two-value row, a 1D table, a file with no size
        // line, a zero-width red domain and an empty text.
        assertNull(CubeLut.parse(cube(3, rows = 26)))
        assertNull(CubeLut.parse(cube(2) + "1 1 1\n"))
        assertNull(CubeLut.parse(cube(2).replaceFirst("0.0 0.0 0.0", "0.0 zero 0.0")))
        assertNull(CubeLut.parse(cube(2).replaceFirst("0.0 0.0 0.0", "0.0 0.0")))
        assertNull(CubeLut.parse("LUT_1D_SIZE 2\n0 0 0\n1 1 1\n"))
        assertNull(CubeLut.parse("0 0 0\n"))
        assertNull(CubeLut.parse(cube(2, header = "DOMAIN_MIN 1 0 0\nDOMAIN_MAX 1 1 1\n")))
        assertNull(CubeLut.parse(""))
    }

    @Test
    fun everyPresetBuildsItsLook() {
        assertNull(LutPreset.NONE.build())
        for (preset in LutPreset.entries - LutPreset.NONE) {
            val packed = preset.build()!!.pack()
            assertEquals(preset.name, LutPresets.SIZE * LutPresets.SIZE, packed.widthPx)
            assertEquals(preset.name, LutPresets.SIZE * LutPresets.SIZE * LutPresets.SIZE * 4, packed.pixels.size)
        }
        // Pure red through black & white comes out grey at its luma; warm lifts red over blue.
        val bw = LutPreset.BW.build()!!.data
        // With red varying fastest, the point (SIZE - 1, 0, 0), pure red, starts at float index
        // (SIZE - 1) × 3.
        val red = (LutPresets.SIZE - 1) * 3
        assertEquals(0.299f, bw[red], 1e-4f)
        assertEquals(bw[red], bw[red + 2], 0f)
        // The last three floats belong to the white corner of the lattice.
        val white = LutPreset.WARM.build()!!.data.takeLast(3)
        assertEquals(listOf(1f, 1f, 0.92f), white)
        assertEquals(LutPreset.SEPIA, LutPreset.fromName("SEPIA"))
        // An unknown name falls back to NONE.
        assertEquals(LutPreset.NONE, LutPreset.fromName("CUSTOM"))
    }
}
