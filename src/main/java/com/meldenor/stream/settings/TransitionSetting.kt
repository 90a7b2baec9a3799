package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.TransitionKind

/** The source-switch transition the user picked; RANDOM picks a new one on every switch. */
enum class TransitionSetting { NONE, CROSSFADE, SLIDE, ZOOM, RANDOM }

private val RANDOM_TRANSITIONS = listOf(TransitionKind.CROSSFADE, TransitionKind.SLIDE, TransitionKind.ZOOM)

/** The transition to run for [setting], or null for none; [seed] picks the RANDOM one. */
fun resolveTransition(setting: TransitionSetting, seed: Int): TransitionKind? = when (setting) {
    TransitionSetting.NONE -> null
    TransitionSetting.CROSSFADE -> TransitionKind.CROSSFADE
    TransitionSetting.SLIDE -> TransitionKind.SLIDE
    TransitionSetting.ZOOM -> TransitionKind.ZOOM
    TransitionSetting.RANDOM -> RANDOM_TRANSITIONS[Math.floorMod(seed, RANDOM_TRANSITIONS.size)]
}
