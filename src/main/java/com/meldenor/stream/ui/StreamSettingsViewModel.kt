package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.settings.StreamSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The stream profiles: list, add, edit, select and remove, over [StreamSettingsStore]. */
@HiltViewModel
class StreamSettingsViewModel @Inject constructor(
    private val store: StreamSettingsStore,
) : ViewModel() {

    val profiles: StateFlow<List<StreamProfile>> =
        store.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The stored selection; with none (or a removed one) the first profile applies. */
    val selectedProfileId: StateFlow<String?> =
        store.selectedProfileId.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** A profile with a blank id is new and gets one from the store; any other replaces its namesake. */
    fun save(profile: StreamProfile) {
        viewModelScope.launch {
            if (profile.id.isEmpty()) store.addProfile(profile.name, profile.settings) else store.updateProfile(profile)
        }
    }

    fun select(id: String) {
        viewModelScope.launch { store.selectProfile(id) }
    }

    fun remove(id: String) {
        viewModelScope.launch { store.removeProfile(id) }
    }
}
