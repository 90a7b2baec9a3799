package com.meldenor.stream.core.gl

/** Camera effect with its display label. */
enum class CameraFilter(val label: String) { NONE("None"), RAVE("Rave"), WOBBLE("Wobble") }
