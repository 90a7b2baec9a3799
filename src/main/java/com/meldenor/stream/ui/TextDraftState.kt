package com.meldenor.stream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the text of an editable pane. Only the user's own keystrokes (via [onValueChange])
 * push a new value, and doing so marks the draft as user-edited.
 */
class TextDraftState(initial: String) {
    var value: String by mutableStateOf(initial)
        internal set
    /**
     * Stays false on internal writes to value; only onValueChange sets it, and nothing here clears
     * it.
     */
    internal var userEdited: Boolean by mutableStateOf(false)
    fun onValueChange(text: String) { userEdited = true; value = text }
}
