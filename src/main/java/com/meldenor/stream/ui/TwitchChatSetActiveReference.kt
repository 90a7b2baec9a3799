package com.meldenor.stream.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setActive that passes the flag through unchanged.
 */
internal class TwitchChatSetActiveReference(
    private val viewModel: TwitchChatViewModel,
) : FunctionReferenceImpl(1, viewModel, TwitchChatViewModel::class.java, "setActive", "setActive(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setActive(p1)
    }
}
