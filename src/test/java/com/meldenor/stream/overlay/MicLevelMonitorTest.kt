/*
 * Feeds MicLevelMonitor a fake ShadowAudioRecord source whose blocks are silent except for two
 * samples. It checks the published peak, that a second start still lets levels arrive, and that
 * stop resets the level to MicLevel.SILENT and it stays there.
 */
package com.meldenor.stream.overlay

import com.meldenor.stream.core.streaming.MicLevel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicLevelMonitorTest {

    /**
     * The audio source is static shadow state and would leak into other tests if not cleared.
     */
    @After
    fun clear() = ShadowAudioRecord.clearSource()

    @Test
    fun levelIsTheBlockPeakWhileRunningAndSilentWhenStopped() = runBlocking {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The short sleep makes each read take a few milliseconds, as a real block read
                // would.
                Thread.sleep(5)
                audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
                // The peak is taken from magnitude: 16384 / 32768 = 0.5 outranks the positive
                // 8000.
                audioData[offsetInShorts + 3] = -16384
                audioData[offsetInShorts + 9] = 8000
                return sizeInShorts
            }
        })
        val monitor = MicLevelMonitor()
        monitor.start()
        monitor.start()
        val level = withTimeout(5_000) { monitor.level.first { it.peak > 0f } }
        assertEquals(0.5f, level.peak, 1e-4f)
        monitor.stop()
        assertEquals(MicLevel.SILENT, monitor.level.value)
        // No block read after stop may publish a new level.
        Thread.sleep(50)
        assertEquals(MicLevel.SILENT, monitor.level.value)
    }
}
