package com.meldenor.stream.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference that calls toggleMute on the view model.
 */
internal class PreviewToggleMuteReference(
    private val viewModel: PreviewViewModel,
) : FunctionReferenceImpl(0, viewModel, PreviewViewModel::class.java, "toggleMute", "toggleMute()V", 0),
    () -> Unit {
    override fun invoke() {
        viewModel.toggleMute()
    }
}
