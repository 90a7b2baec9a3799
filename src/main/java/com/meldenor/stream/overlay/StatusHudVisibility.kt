/*
 * Holds whether the status HUD panel is shown and which readouts appear.
 */
package com.meldenor.stream.overlay

data class StatusHudVisibility(
    val panelVisible: Boolean,
    val showBattery: Boolean,
    val showNetworkStats: Boolean,
)
