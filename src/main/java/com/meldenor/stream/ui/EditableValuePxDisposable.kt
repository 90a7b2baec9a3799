/*
 * When the owning effect is disposed mid-edit, parses the pending text against the latest range
 * and hands any non-null result to the latest commit callback.
 */
package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.meldenor.stream.core.websource.WebSourceCodec
import kotlin.ranges.IntRange

class EditableValuePxDisposable(
    private val latestRange: State<IntRange>,
    private val latestOnCommit: State<(Int) -> Unit>,
    private val editingDelegate: MutableState<Boolean>,
    private val textDelegate: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is committed unless an edit was still in progress; a null parse result also
        // skips the commit.
        if (!editingDelegate.value) return

        WebSourceCodec
            .parseTypedValue(textDelegate.value, latestRange.value)
            ?.let(latestOnCommit.value)
    }
}
