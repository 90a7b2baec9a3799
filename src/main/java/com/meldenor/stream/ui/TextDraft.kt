package com.meldenor.stream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Remembers a draft seeded from [saved]. Whenever [saved] changes, the draft adopts it unless the
 * user has already edited it.
 */
@Composable
fun rememberTextDraft(saved: String): TextDraftState {
    // remember has no key, so the draft survives recomposition. A new saved value reaches it only
    // through the effect below.
    val draft = remember { TextDraftState(saved) }
    // Reruns only when saved changes, and it skips the draft once the user has edited it.
    LaunchedEffect(saved) {
        if (!draft.userEdited) draft.value = saved
    }
    return draft
}
