package com.meldenor.stream.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import com.meldenor.stream.core.chat.TtsSegment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Speaks chat lines through the platform [TextToSpeech] engine. The engine starts on [init]
 * and is ready asynchronously: lines given before that wait in a queue and are spoken once it
 * is. [TtsSegment.Beep] plays a short tone in the same queue as the speech.
 */
class ChatTts(context: Context) {
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var ready = false

    /** Bumped per engine, so a late init callback of a shut-down engine is ignored. */
    private var generation = 0
    private var utteranceSeq = 0L
    private val pending = ArrayDeque<Line>()

    private class Line(val voiceName: String?, val randomVoiceFallback: Boolean, val segments: List<TtsSegment>)

    /** Starts the engine unless it is already running; repeat calls do nothing. */
    fun init() {
        if (tts != null) return
        val gen = ++generation
        tts = TextToSpeech(appContext) { status -> onEngineInit(gen, status) }
    }

    private fun onEngineInit(gen: Int, status: Int) {
        val engine = tts
        if (gen != generation || engine == null) return
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TTS engine failed to start ($status)")
            // Dropped, so the next init() tries a fresh engine.
            engine.shutdown()
            tts = null
            pending.clear()
            return
        }
        ready = true
        beepFile()?.let { engine.addEarcon(BEEP_EARCON, it) }
        while (pending.isNotEmpty()) speakLine(engine, pending.removeFirst())
    }

    /** The engine's installed voices, in a stable order; empty until the engine is ready. */
    fun availableVoices(): List<Voice> {
        val engine = tts?.takeIf { ready } ?: return emptyList()
        return usableVoices(engine)
    }

    /**
     * Queues one chat line. [voiceName] picks a voice by name (the engine default when null or
     * not installed); with [randomVoiceFallbackQueue] and no name, the line gets a random voice
     * once the engine knows its voices. An empty [segments] speaks nothing.
     */
    fun speakSegments(voiceName: String?, randomVoiceFallbackQueue: Boolean, segments: List<TtsSegment>) {
        if (segments.isEmpty()) return
        val line = Line(voiceName, randomVoiceFallbackQueue, segments)
        val engine = tts
        if (engine == null || !ready) {
            pending.addLast(line)
            return
        }
        speakLine(engine, line)
    }

    private fun speakLine(engine: TextToSpeech, line: Line) {
        val voice = when {
            line.voiceName != null -> engine.voices.orEmpty().firstOrNull { it.name == line.voiceName }
            line.randomVoiceFallback -> usableVoices(engine).randomOrNull()
            else -> null
        } ?: engine.defaultVoice
        if (voice != null && voice != engine.voice) engine.setVoice(voice)
        for (segment in line.segments) {
            val id = "chat-${utteranceSeq++}"
            when (segment) {
                is TtsSegment.Speak -> engine.speak(segment.text, TextToSpeech.QUEUE_ADD, null, id)
                TtsSegment.Beep -> engine.playEarcon(BEEP_EARCON, TextToSpeech.QUEUE_ADD, null, id)
            }
        }
    }

    /** Stops what is being spoken and drops the queued lines; the engine stays up. */
    fun stop() {
        pending.clear()
        tts?.stop()
    }

    /** Releases the engine; a later [init] starts a new one. */
    fun shutdown() {
        generation++
        pending.clear()
        ready = false
        tts?.shutdown()
        tts = null
    }

    private fun usableVoices(engine: TextToSpeech): List<Voice> =
        engine.voices.orEmpty()
            .filterNot { TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED in it.features.orEmpty() }
            .sortedBy { it.name }

    /** A short sine tone as a 16-bit mono WAV in the cache, written once. */
    private fun beepFile(): File? = try {
        val file = File(appContext.cacheDir, "chat_tts_beep.wav")
        if (!file.exists()) {
            val samples = BEEP_RATE * BEEP_MS / 1000
            val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(BEEP_RATE).putInt(BEEP_RATE * 2).putShort(2).putShort(16)
            buf.put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) {
                buf.putShort((sin(2 * PI * BEEP_HZ * i / BEEP_RATE) * BEEP_AMPLITUDE).toInt().toShort())
            }
            file.writeBytes(buf.array())
        }
        file
    } catch (e: java.io.IOException) {
        Log.w(TAG, "beep tone not written: ${e.message}")
        null
    }

    private companion object {
        const val TAG = "ChatTts"
        const val BEEP_EARCON = "[chat-beep]"
        const val BEEP_RATE = 22_050
        const val BEEP_MS = 250
        const val BEEP_HZ = 1_000.0
        const val BEEP_AMPLITUDE = 8_000.0
    }
}
