package com.meldenor.stream.core.gl

/** How the compositor animates a source switch; NONE switches at once. */
enum class TransitionKind { NONE, CROSSFADE, SLIDE, ZOOM }

/**
 * One source-switch transition: its [type], the layout it leaves ([fromDual]) and enters ([toDual])
 * with the main slot at the switch, and whether feed A or B reopens on another camera, so the
 * animation waits for that feed's first frame.
 */
data class TransitionSpec(
    val type: TransitionKind,
    val toDual: Boolean,
    val fromDual: Boolean,
    val mainSlot: Int,
    val waitingA: Boolean,
    val waitingB: Boolean,
)
