package com.meldenor.stream.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Shows [text] in place of the preview's last toast, so messages don't queue up. */
fun replacePreviewToast(context: Context, lastToast: MutableState<Toast?>, text: String) {
    lastToast.value?.cancel()
    lastToast.value = Toast.makeText(context, text, Toast.LENGTH_SHORT).also { it.show() }
}
