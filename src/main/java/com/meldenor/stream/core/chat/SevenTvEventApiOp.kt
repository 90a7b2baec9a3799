/*
 * Named integer opcode constants for the 7TV EventAPI message protocol, grouped in one object.
 */
package com.meldenor.stream.core.chat

object SevenTvEventApiOp {
    const val HELLO = 1
    const val SUBSCRIBE = 35
    const val DISPATCH = 0
    const val ACK = 5
    const val HEARTBEAT = 2
    const val RECONNECT = 4
    const val ERROR = 6
    const val END_OF_STREAM = 7
}
