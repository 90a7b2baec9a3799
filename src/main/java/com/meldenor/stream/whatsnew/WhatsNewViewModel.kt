package com.meldenor.stream.whatsnew

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.update.AppUpdater
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** What the "What's new" dialog shows; [optedOut] seeds its "don't show after updates" box. */
data class WhatsNewContent(
    val versionName: String,
    val highlights: List<String>,
    val optedOut: Boolean,
)

/** This build's release notes. */
internal const val WHATS_NEW_VERSION_NAME = "0.1.454-beta"
internal val WHATS_NEW_HIGHLIGHTS = listOf(
    "Web sources: add web pages as hidden audio or as overlays drawn on the stream.",
    "Backup & restore: save your settings and stream profiles to a password-encrypted file.",
    "Updates: check for a new version at launch and install it from the app.",
)

/**
 * Shows this version's notes once after an update: [content] is set at start when the last
 * version seen is older than the running one and the user has not opted out; [openManually]
 * shows them at any time. [dismiss] records the version as seen and stores the opt-out.
 */
@HiltViewModel
class WhatsNewViewModel @Inject constructor(
    private val store: AppSettingsStore,
    appUpdater: AppUpdater,
) : ViewModel() {
    private val currentVersionCode = appUpdater.currentVersionCode

    private val _content = MutableStateFlow<WhatsNewContent?>(null)
    val content: StateFlow<WhatsNewContent?> = _content.asStateFlow()

    init {
        viewModelScope.launch {
            val optedOut = store.whatsNewOptOut.first()
            if (!optedOut && store.whatsNewLastSeenVersion.first() < currentVersionCode && _content.value == null) {
                _content.value = notes(optedOut)
            }
        }
    }

    fun openManually() {
        viewModelScope.launch { _content.value = notes(store.whatsNewOptOut.first()) }
    }

    fun dismiss(optOut: Boolean) {
        _content.value = null
        viewModelScope.launch {
            store.setWhatsNewLastSeenVersion(currentVersionCode)
            store.setWhatsNewOptOut(optOut)
        }
    }

    private fun notes(optedOut: Boolean) = WhatsNewContent(WHATS_NEW_VERSION_NAME, WHATS_NEW_HIGHLIGHTS, optedOut)
}
