package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatRemoval
import com.meldenor.stream.core.chat.applyChatRemoval

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Chat history per platform: each platform holds an independent buffer in its own
 * [kotlinx.coroutines.flow.StateFlow], scoped by target. A change from a known target to a
 * different one wipes the buffer; reporting the same target again keeps it.
 */
@Singleton
class ChatMessageJournal @Inject constructor() {
    /**
     * Every platform gets a flow up front, so getValue never throws.
     */
    private val perPlatform: Map<ChatPlatform, MutableStateFlow<List<ChatMessage>>> =
        ChatPlatform.entries.associateWith { MutableStateFlow(emptyList()) }
    private val currentTarget: MutableMap<ChatPlatform, String?> =
        ChatPlatform.entries.associateWithTo(mutableMapOf()) { null }

    /**
     * Merges [new] into the platform's buffer. Messages tagged with a [target] other than
     * the current one for [platform] are dropped.
     */
    @Synchronized
    fun append(platform: ChatPlatform, target: String, new: List<ChatMessage>) {
        if (new.isEmpty()) return
        val expected = currentTarget[platform]
        // A null target means none has been reported yet, so any target is accepted.
        if (expected != null && expected != target) return
        perPlatform.getValue(platform).update { existing -> journalMerge(existing, new) }
    }

    /**
     * Reads take no lock; collectors only ever see whole lists set under the lock.
     */
    fun messages(platform: ChatPlatform): StateFlow<List<ChatMessage>> =
        perPlatform.getValue(platform).asStateFlow()

    /**
     * Applies [removal] to the platform's buffer, subject to the same target check as [append].
     */
    @Synchronized
    fun applyRemoval(platform: ChatPlatform, target: String, removal: ChatRemoval) {
        val expected = currentTarget[platform]
        if (expected != null && expected != target) return
        perPlatform.getValue(platform).update { existing ->
            applyChatRemoval(existing, removal)
        }
    }

    /**
     * Records [target] as current. The buffer is wiped only on a change from a known
     * previous target.
     */
    @Synchronized
    fun reportTarget(platform: ChatPlatform, target: String) {
        val previous = currentTarget[platform]
        // Repeating the current target leaves the buffer untouched.
        if (previous == target) return
        currentTarget[platform] = target
        // The first report adopts the target and keeps messages appended before it.
        if (previous != null) {
            perPlatform.getValue(platform).value = emptyList()
        }
    }

    @Synchronized
    fun clear(platform: ChatPlatform) {
        // The current target stays set, so later appends still face the target check.
        perPlatform.getValue(platform).value = emptyList()
    }
}
