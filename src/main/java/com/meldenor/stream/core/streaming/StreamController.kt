package com.meldenor.stream.core.streaming

import kotlinx.coroutines.flow.StateFlow

/** The stream engine: one stream at a time, from [start] to [stop]. */
interface StreamController {
    val state: StateFlow<StreamState>
    val encoderSurface: StateFlow<EncoderSurface?>
    val isWaitingForNetwork: StateFlow<Boolean>
    val muted: StateFlow<Boolean>
    val micLevel: StateFlow<MicLevel>
    /** The settings the running stream was started with; null while none runs. */
    val streamedSettings: StateFlow<StreamSettings?>
    val streamInfo: StateFlow<StreamInfo?>
    /** True while adaptive bitrate holds the stream below its allowed rate for the network's sake. */
    val networkLimited: StateFlow<Boolean>
    val bondingStats: StateFlow<List<SrtlaLinkStat>>
    val uplinkStats: StateFlow<UplinkStats?>

    fun setMuted(muted: Boolean)

    /** Called before the encoder surface goes away; returns once nothing renders into it. */
    fun setEncoderQuiesce(quiesce: () -> Boolean)

    /** Floor and cap for adaptive bitrate; a cap of 0 means the profile's bitrate. */
    fun setAdaptiveBitrate(enabled: Boolean, minBps: Int, maxBps: Int)

    /** Thermal ceiling over every other bound; 0 or less lifts it. */
    fun setBitrateCeiling(bps: Int)

    fun setEgress(egress: StreamEgress)

    /** Blocks until the last stream has wound down. */
    fun awaitIdle()

    fun start(settings: StreamSettings, profileName: String?)

    fun stop()

    fun release()
}
