/*
 * Lets the root UI tell the background chat engine it has left the preview, by passing false to
 * setAppResumed.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import com.meldenor.stream.service.BackgroundChatEngine
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class AppRootViewModel @Inject constructor(
    private val backgroundChatEngine: BackgroundChatEngine,
) : ViewModel() {
    fun reportNotAtPreview() {
        backgroundChatEngine.setAppResumed(false)
    }
}
