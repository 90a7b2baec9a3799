package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.ThermalSeverity
import com.meldenor.stream.core.streaming.StreamState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The governor's memory between steps: the last scale applied, and whether to apply again. */
data class GovernorState(val needsReapply: Boolean = true, val lastScale: Double = 1.0)

/**
 * One step's outcome: the next [state], a bitrate ceiling to set (null: leave it), and whether the
 * stream is held below its budget.
 */
data class GovernorDecision(
    val state: GovernorState,
    val bitrateBpsOverride: Int?,
    val protectionActive: Boolean,
)

/** Map a device thermal severity to the fraction of its full budget to allow. pure. */
fun thermalScaleFor(severity: ThermalSeverity): Double = when (severity) {
    ThermalSeverity.OK -> 1.0
    ThermalSeverity.WARN -> 0.6
    ThermalSeverity.CRIT -> 0.35
}

/**
 * Thermal governor state machine (pure; testable without Android).
 *
 * With severity `null` or `ceilingKbps <= 0`, it returns a decision without a bitrate override
 * and resets state so the next real severity is re-applied. Otherwise it recomputes the budget
 * ONLY when the scale changes or when [GovernorState.needsReapply] is set, so the caller
 * re-applies just on transitions, not every telemetry tick.
 */
fun thermalGovernorStep(
    state: GovernorState,
    severity: ThermalSeverity?,
    ceilingKbps: Int,
): GovernorDecision {
    if (severity == null || ceilingKbps <= 0) {
        // Resetting with needsReapply makes the next real severity recompute a budget even if its
        // scale matches the old one.
        return GovernorDecision(GovernorState(needsReapply = true, lastScale = 1.0), bitrateBpsOverride = null, protectionActive = false)
    }
    val scale = thermalScaleFor(severity)
    if (!state.needsReapply && scale == state.lastScale) {
        // While throttled, every tick keeps protectionActive true but sends no new override.
        return GovernorDecision(state, bitrateBpsOverride = null, protectionActive = scale < 1.0)
    }
    // For example, 4000 kbps at WARN gives 4000 * 1000 * 0.6 = 2,400,000 bps. The product is Int
    // arithmetic, so it wraps above 2,147,483 kbps.
    val budget = (ceilingKbps * 1000 * scale).toInt()
    return GovernorDecision(
        GovernorState(needsReapply = false, lastScale = scale),
        bitrateBpsOverride = budget,
        protectionActive = scale < 1.0,
    )
}

/**
 * Flow-driven thermal governor. Follows the device-thermal flow only while the stream state
 * says so, and emits a [GovernorDecision] for each severity update, feeding the
 * [thermalGovernorStep] machine. [ceilingKbps] is read on emit.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun governorDecisions(
    state: Flow<StreamState>,
    severityWhileLive: Flow<ThermalSeverity>,
    ceilingKbps: () -> Int,
): Flow<GovernorDecision> {
    // distinctUntilChanged keeps repeated live states from restarting the severity subscription.
    // Leaving live emits null, which resets the machine.
    val severity = state.map { it.isIntentionallyLive }.distinctUntilChanged()
        .flatMapLatest { live -> if (live) severityWhileLive.map<ThermalSeverity, ThermalSeverity?> { it } else flowOf(null) }
    return flow {
        // Each collector keeps its own state, so every new collection starts fresh.
        var govState = GovernorState()
        severity.collect { sev ->
            val decision = thermalGovernorStep(govState, sev, ceilingKbps())
            govState = decision.state
            emit(decision)
        }
    }
}
