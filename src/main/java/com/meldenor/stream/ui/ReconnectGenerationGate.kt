package com.meldenor.stream.ui

/**
 * Returns true iff a reconnect-ladder update stamped with generation [gen]
 * should be applied, given that the most recently applied update was stamped
 * with [lastScoredGeneration].
 *
 * A late callback from a previous generation must not overwrite the state
 * recorded for a newer one.
 */
internal fun shouldApplyLadderUpdate(gen: Int, lastScoredGeneration: Int): Boolean =
    gen >= lastScoredGeneration
