package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import com.meldenor.stream.core.websource.isAllowedWebSourceUrl
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Thin UI controller over the [AppSettingsStore]-persisted web-source list. */
@HiltViewModel
class WebSourcesViewModel @Inject constructor(
    private val store: AppSettingsStore,
    private val visualWebSourceHost: VisualWebSourceHost,
    private val audioWebSourceHost: AudioWebSourceHost,
) : ViewModel() {
    /** Persisted source list, mirrored from the store. */
    val sources: StateFlow<List<WebSource>> = store.webSources
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Union of the ids that the visual and the audio host have given up on. */
    val givenUpSourceIds: StateFlow<Set<String>> =
        combine(visualWebSourceHost.givenUpSourceIds, audioWebSourceHost.givenUpSourceIds) { a, b ->
            a + b
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** Max total web-source tiles across all modes. */
    val maxSources: Int = 12

    /** Max [WebSourceMode.VISUAL] sources specifically. */
    val maxVisualSources: Int = 4

    /** Add a source by URL, defaulting to audio-only + enabled. */
    fun addSource(name: String, url: String, mode: WebSourceMode = WebSourceMode.AUDIO_ONLY) {
        // The trimmed URL is both validated and stored, so surrounding whitespace neither fails
        // the check nor gets persisted.
        val trimmedUrl = url.trim()
        if (!isAllowedWebSourceUrl(trimmedUrl)) return // silently ignore disallowed URLs
        // The write runs asynchronously in viewModelScope, so this returns before the store
        // changes. Callers see the new entry through sources, not from this call.
        viewModelScope.launch {
            // Each call makes a fresh random UUID, so the new source never reuses the id of an
            // existing entry.
            store.upsertWebSource(
                WebSource(
                    id = UUID.randomUUID().toString(),
                    name = name.trim(),
                    url = trimmedUrl,
                    enabled = true,
                    mode = mode,
                ),
            )
        }
    }

    /** Applies [patch] to one source's fields through [AppSettingsStore.updateWebSource]. */
    fun updateField(id: String, patch: (WebSource) -> WebSource) {
        // The patch runs inside the store and receives the current WebSource for id. It is not
        // applied to the value the UI last saw.
        viewModelScope.launch { store.updateWebSource(id, patch) }
    }

    /** Forwards a location permission grant to the [VisualWebSourceHost]. */
    fun onLocationPermissionGranted() {
        visualWebSourceHost.onLocationPermissionGranted()
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // The launch is fire-and-forget. A write still queued when the ViewModel is cleared is
        // cancelled with viewModelScope.
        viewModelScope.launch { store.setWebSourceEnabled(id, enabled) }
    }

    fun remove(id: String) {
        viewModelScope.launch { store.removeWebSource(id) }
    }
}
