package com.meldenor.stream.ui

/** True only while both flags are set. */
internal val ChatSocketsBothActive: suspend (Boolean, Boolean) -> Boolean = { kickActive, twitchActive ->
    kickActive && twitchActive
}
