package com.meldenor.stream.overlay

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.meldenor.stream.core.streaming.MicLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs

/**
 * Idle mic meter for the preview while no stream owns the microphone: reads 16-bit mono PCM from
 * an [AudioRecord] and publishes each block's peak. [level] is [MicLevel.SILENT] while stopped.
 */
@Singleton
class MicLevelMonitor @Inject constructor() {
    private val _level = MutableStateFlow(MicLevel.SILENT)
    val level: StateFlow<MicLevel> = _level.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        // A just-stopped loop still holds the mic until its last read returns; wait for it.
        val previous = job
        job = scope.launch {
            previous?.join()
            readLoop()
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        _level.value = MicLevel.SILENT
    }

    // RECORD_AUDIO is granted before the preview starts the monitor; without it the record stays
    // uninitialized and the meter stays silent.
    @SuppressLint("MissingPermission")
    private suspend fun readLoop() {
        val ctx = currentCoroutineContext()
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuf, BLOCK_SAMPLES * 2))
        }.getOrNull() ?: return
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) return
            record.startRecording()
            val buf = ShortArray(BLOCK_SAMPLES)
            while (ctx.isActive) {
                val n = record.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                var peak = 0
                for (i in 0 until n) peak = maxOf(peak, abs(buf[i].toInt()))
                val level = MicLevel((peak / 32768f).coerceAtMost(1f))
                // stop() cancels and publishes SILENT under the same lock, so a late block can't
                // overwrite it.
                synchronized(this) { if (ctx.isActive) _level.value = level }
            }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        // About 23 ms per block at 44.1 kHz.
        const val BLOCK_SAMPLES = 1024
    }
}
