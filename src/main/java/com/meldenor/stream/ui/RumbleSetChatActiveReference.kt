package com.meldenor.stream.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setChatActive that passes the flag through unchanged.
 */
internal class RumbleSetChatActiveReference(
    private val viewModel: RumbleStatusViewModel,
) : FunctionReferenceImpl(1, viewModel, RumbleStatusViewModel::class.java, "setChatActive", "setChatActive(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setChatActive(p1)
    }
}
