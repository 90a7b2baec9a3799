package com.meldenor.stream.core.gl

/** The built-in colour looks; NONE applies no LUT. */
enum class LutPreset(val label: String) {
    NONE("None"),
    WARM("Warm"),
    COOL("Cool"),
    TEAL_ORANGE("Teal & orange"),
    BW("Black & white"),
    VIVID("Vivid"),
    SEPIA("Sepia");

    /** The preset's LUT, or null for [NONE]. */
    fun build(): CubeLut? = if (this == NONE) null else LutPresets.generate(this)

    companion object {
        fun fromName(name: String?): LutPreset = entries.firstOrNull { it.name == name } ?: NONE
    }
}
