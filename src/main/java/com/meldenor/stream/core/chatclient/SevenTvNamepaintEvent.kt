package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SevenTvPaint

/** Lifecycle + cosmetic-update events from the 7TV namepaint client. */
sealed interface SevenTvNamepaintEvent {
    /**
     * Namepaint client connection state; paint updates arrive separately as PaintChanged.
     */
    data class Status(val status: ChatStatus) : SevenTvNamepaintEvent
    /**
     * A paint dispatch changed a username's resolved paint. [paint] may be null.
     */
    data class PaintChanged(val usernameLower: String, val paint: SevenTvPaint?) : SevenTvNamepaintEvent
}
