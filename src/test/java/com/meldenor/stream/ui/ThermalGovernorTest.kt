/*
 * Checks governorDecisions, which turns the stream state and thermal severity into decisions
 * holding a bitrate override and a protection flag. The decisions are collected on
 * Dispatchers.Unconfined while the test drives both flows, and the full sequence is compared at
 * the end. Severity replays its latest value, so a stream that goes live again picks up the last
 * severity without a new emission.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.ThermalSeverity
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.StreamStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutines' exception handling loads android.os.Build, which plain JVM can't.
@RunWith(RobolectricTestRunner::class)
class ThermalGovernorTest {

    @Test
    fun severityWhileLiveSetsTheCeilingOnTransitionsOnlyAndLeavingLiveResets() = runBlocking {
        val state = MutableStateFlow<StreamState>(StreamState.Idle)
        val severity = MutableSharedFlow<ThermalSeverity>(replay = 1)
        severity.emit(ThermalSeverity.OK)
        val decisions = mutableListOf<GovernorDecision>()
        // Unconfined runs the collector in this thread without dispatching, so each state or
        // severity change is collected as it is made, in order.
        val job = launch(Dispatchers.Unconfined) {
            // The ceiling lambda returns 4000 kbps, which appears as the 4_000_000 bps override
            // once live.
            governorDecisions(state, severity) { 4000 }.toList(decisions)
        }
        state.value = StreamState.Live(StreamStats())
        severity.emit(ThermalSeverity.CRIT)
        // The same severity on the next tick sets nothing new; the stream stays protected.
        severity.emit(ThermalSeverity.CRIT)
        state.value = StreamState.Reconnecting(1, null)
        state.value = StreamState.Idle
        // Live again: the replayed CRIT is applied anew.
        state.value = StreamState.Live(StreamStats())
        job.cancel()

        // Trace: Idle gives null/false; Live at OK gives 4_000_000/false; CRIT gives
        // 1_400_000/true; the repeated CRIT adds nothing; Reconnecting gives null/true; Idle gives
        // null/false; Live again gives 1_400_000/true.
        assertEquals(
            listOf(
                null to false,
                4_000_000 to false,
                1_400_000 to true,
                null to true,
                null to false,
                1_400_000 to true,
            ),
            decisions.map { it.bitrateBpsOverride to it.protectionActive },
        )
    }
}
