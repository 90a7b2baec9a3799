package com.meldenor.stream.core.websource

data class WebSource(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean,

    val mode: WebSourceMode = WebSourceMode.AUDIO_ONLY,
    val xFrac: Float = 0.375f,
    val yFrac: Float = 0.375f,
    val widthPx: Int = 480,
    val heightPx: Int = 270,
    val zOrder: Int = 0,
    val customCss: String = "",
    val audioMuted: Boolean = false,
    val corner: OverlayCorner? = null,
    val marginHpx: Int = 24,
    val marginVpx: Int = 24,
)
