/*
 * WebSocket close codes; sevenTvGracefulCloseDelayMs maps 4000/4006 to zero wait and 4005/4007 to
 * a jittered 60–80 s wait.
 */
package com.meldenor.stream.core.chat

object SevenTvWsCloseCode {
    const val SERVER_ERROR = 4000
    const val RATE_LIMITED = 4005
    const val RESTART = 4006
    const val MAINTENANCE = 4007
    const val CLOSED_ABNORMALLY = 1006
}
