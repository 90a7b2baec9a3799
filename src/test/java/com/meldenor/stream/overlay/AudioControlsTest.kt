package com.meldenor.stream.overlay

import org.junit.Assert.assertEquals
import org.junit.Test

class AudioControlsTest {

    @Test
    fun meterRisesHoldsThenFallsAndReadsDbfs() {
        // 1.8/s attack over 0.1 s, capped at the target; the hold runs 120 ms from the rising frame.
        stepBarLevel(0f, 0.9f, 0.1f, 0L, 0L).let {
            assertEquals(0.18f, it.value, 1e-5f)
            assertEquals(120_000_000L, it.holdUntilNanos)
        }
        assertEquals(MeterEnvelopeStep(0.5f, 120_000_000L), stepBarLevel(0.4f, 0.5f, 0.1f, 0L, 0L))
        assertEquals(MeterEnvelopeStep(0.5f, 120_000_000L), stepBarLevel(0.5f, 0.1f, 0.1f, 100_000_000L, 120_000_000L))
        assertEquals(0.37f, stepBarLevel(0.5f, 0.1f, 0.1f, 130_000_000L, 120_000_000L).value, 1e-5f)
        // The peak marker jumps up at once and never falls below its source.
        assertEquals(MeterEnvelopeStep(0.8f, 2_000L), stepPeakHold(0.3f, 0.8f, 0.1f, 1_000L, 0L, 1_000L))
        assertEquals(0.6f, stepPeakHold(0.8f, 0.6f, 1f, 5_000L, 2_000L, 1_000L).value, 1e-5f)
        assertEquals("-10", barToDbfsLabel(0.75f))
        assertEquals("—", barToDbfsLabel(0.01f))
        assertEquals("—", barToDbfsLabel(0f))
    }
}
