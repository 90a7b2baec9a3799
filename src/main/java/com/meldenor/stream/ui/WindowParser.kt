/*
 * Holds chat text and parses it into a RumbleChatWindow on each invocation, as a suspending
 * zero-argument function.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.RumbleChatWindow
import com.meldenor.stream.core.chat.parseRumbleChatWindow

internal class WindowParser(private val text: String) : suspend () -> RumbleChatWindow {
    override suspend operator fun invoke(): RumbleChatWindow = parseRumbleChatWindow(text)
}
