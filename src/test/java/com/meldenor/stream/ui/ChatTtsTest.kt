/*
 * Checks, under Robolectric's TextToSpeech shadow, that ChatTts holds utterances until the engine
 * reports ready and speaks only lines that planChatTts marks as new. It also checks each censor
 * action: FILTER drops the banned word, BEEP speaks the runs around it without the word, and
 * SKIP_MESSAGE speaks nothing.
 */
package com.meldenor.stream.ui

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.chat.censorTtsSegments
import com.meldenor.stream.core.chat.planChatTts
import com.meldenor.stream.core.chat.ttsUtterance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatTtsTest {

    @Test
    fun speaksNewLinesOnceTheEngineIsReadyWithBannedWordsLeftOut() {
        val tts = ChatTts(ApplicationProvider.getApplicationContext())
        tts.init()
        val first = planChatTts(listOf(line("1", "old line")), emptySet(), primed = false)
        val plan = planChatTts(listOf(line("1", "old line"), line("2", "well darn that")), first.nextSeen, first.primed)
        for (m in plan.toSpeak) {
            // Emotes and emojis are skipped and the sender is announced, which yields "ann says
            // well that" once FILTER removes DARN; matching is case-insensitive, since darn is
            // lowercase in the text.
            val text = ttsUtterance(m, skipEmotes = true, skipEmojis = true, announceSender = true)!!
            tts.speakSegments(null, false, censorTtsSegments(text, setOf("DARN"), false, TtsMatchAction.FILTER))
        }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing reaches the engine before it reports ready; the queued line follows then.
        assertEquals(emptyList<String>(), engine.spokenTextList)
        // The shadow never calls the listener itself, so readiness is reported by hand.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("ann says well that"), engine.spokenTextList)

        // A beep stands in for the word, between the spoken runs.
        tts.speakSegments(null, false, censorTtsSegments("a darn word", setOf("darn"), false, TtsMatchAction.BEEP))
        tts.speakSegments(null, false, censorTtsSegments("a darn word", setOf("darn"), false, TtsMatchAction.SKIP_MESSAGE))
        // The engine shadow then reports itself shut down.
        tts.shutdown()
        assertEquals(listOf("ann says well that", "a", "word"), engine.spokenTextList)
        assertEquals(true, engine.isShutdown)
    }

    private fun line(id: String, text: String) = ChatMessage(id = id, sender = "ann", content = text)
}
