/*
 * Runs the foreground service behind the app's single ongoing notification, which shows live
 * stream status plus optional chat, audio and visual-audio duty lines, with open, start or stop,
 * and exit actions. The first onStartCommand launches one collector that merges the controller's
 * flows with the device network type, caches the latest values, holds wake and Wi-Fi locks while
 * the stream is active, and promotes the notification again. Promotion calls startForeground only
 * when the computed type set changes and otherwise re-posts; a failure goes through a demotion
 * cascade that sheds duties before stopping. Companion state lets outside callers set duty text
 * and call refresh, which starts or re-enters the service.
 */
package com.meldenor.stream.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.meldenor.stream.MainActivity
import com.meldenor.stream.R
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import com.meldenor.stream.core.devicestats.NetworkType
import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch

/**
 * Hilt's generated base class performs field injection, so the injected fields below are only
 * usable after super.onCreate() has run.
 */
@AndroidEntryPoint(Service::class)
class StreamingService : Hilt_StreamingService() {

    @Inject
    lateinit var streamController: StreamController

    @Inject
    lateinit var deviceStatsMonitor: DeviceStatsMonitor

    @Inject
    lateinit var appSettingsStore: AppSettingsStore

    @Inject
    lateinit var audioWebSourceHost: AudioWebSourceHost

    @Inject
    lateinit var visualWebSourceHost: VisualWebSourceHost

    /**
     * Tied to this instance and cancelled in onDestroy, which also ends the collector;
     * SupervisorJob keeps one failing child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy so the system service is looked up on first use in createChannel, after the context is
     * attached, not while the object is being constructed.
     */
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }

    private var wakeLock: PowerManager.WakeLock? = null

    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Each refresh that re-enters onStartCommand would otherwise launch another collector; this
     * flag keeps it to one per instance.
     */
    private var collecting = false

    /**
     * Starts at -1 so the first promote takes the startForeground path, as long as typesFor never
     * returns -1.
     */
    private var declaredTypes = -1

    /**
     * Cached by the collector for buildNotification and promote, which run outside it;
     * demoteAfterPromoteFailure also forces lastState to Idle.
     */
    private var lastState: StreamState = StreamState.Idle
    private var lastInfo: StreamInfo? = null
    private var lastNetwork: NetworkType = NetworkType.NONE
    private var lastBondingStats: List<SrtlaLinkStat> = emptyList()
    private var lastUplinkStats: UplinkStats? = null

    /**
     * The channel must exist before the first notification is posted, and the flags are reset so a
     * new instance is not treated as one that is stopping.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel()
        serviceRunning = true
        stopRequested = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion runs first because a start through startForegroundService must reach
        // startForeground within the system's time limit.
        val promoted = try {
            promote()
            true
        } catch (e: Exception) {
            demoteAfterPromoteFailure(e)
        }
        // Demotion may already have called stopSelf, so no collector is started.
        if (!promoted) return START_NOT_STICKY

        if (!collecting) {
            collecting = true
            scope.launch {
                // combine emits once every flow has emitted, then on any change; the distinct key
                // (active flag plus rendered status text) drops stat updates that would not change
                // what the notification shows.
                val inputs = combine(
                    streamController.state,
                    streamController.streamInfo,
                    deviceStatsMonitor.stats,
                    streamController.bondingStats,
                    streamController.uplinkStats,
                ) { state, info, stats, bonding, uplink ->
                    NotificationInputs(state, info, stats.network, bonding, uplink)
                }.distinctUntilChangedBy { inputs ->
                    inputs.state.isActive() to statusText(
                        inputs.state,
                        inputs.info,
                        inputs.network,
                        inputs.bondingStats,
                        inputs.uplinkStats,
                    )
                }

                inputs.collect { latest ->
                    val wasActive = lastState.isActive()
                    // Cached before promote runs, because promote and buildNotification read these
                    // fields rather than the emitted value.
                    lastState = latest.state
                    lastInfo = latest.info
                    lastNetwork = latest.network
                    lastBondingStats = latest.bondingStats
                    lastUplinkStats = latest.uplinkStats
                    // Locks are held only while the stream is active and released on every
                    // inactive emission.
                    if (latest.state.isActive()) {
                        // a fresh live start clears any prior mediaPlayback declare failure.
                        if (!wasActive) mediaPlaybackDeclareFailed = false
                        acquireLocks()
                    } else {
                        releaseLocks()
                    }

                    // No re-promotion while serviceStartRefused, given the stop and exit flags,
                    // refuses; a failure here takes the same demotion path as onStartCommand and
                    // its result is ignored.
                    if (!serviceStartRefused(stopRequested, exitedByOperator)) {
                        try {
                            promote()
                        } catch (e: Exception) {
                            demoteAfterPromoteFailure(e)
                        }
                    }

                    val nowActive = latest.state.isActive()
                    // The companion refresh runs only on a change between active and inactive, not
                    // on every status update.
                    if (nowActive != wasActive) refresh(this@StreamingService)
                }
            }
        }

        // While live the system is asked not to recreate the service after a kill; while idle it
        // may.
        return if (lastState.isActive()) START_NOT_STICKY else START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears the companion flags and the chat and audio duty text so a later instance starts
     * fresh, then cancels the collector before removing the notification.
     */
    override fun onDestroy() {
        serviceRunning = false
        stopRequested = false
        chatDutyText = null
        audioDutyText = null
        mediaPlaybackDeclareFailed = false
        releaseLocks()
        scope.cancel()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Each lock is created once and is not reference-counted, so repeated calls while active do
     * nothing and one release frees it.
     */
    private fun acquireLocks() {
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeldeNorStream:streaming")
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        }
        if (wifiLock == null) {
            wifiLock = getSystemService(WifiManager::class.java)!!
                .createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "MeldeNorStream:streaming")
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        }
    }

    /**
     * Releases only locks still held and drops the references so the next acquireLocks creates
     * fresh ones.
     */
    private fun releaseLocks() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    /**
     * Exceptions are not caught here; every caller routes them to demoteAfterPromoteFailure.
     */
    private fun promote() {
        val notification = buildNotification()
        val required = typesFor(
            lastState.isActive(),
            audioDutyText != null || visualAudioDutyText != null,
            mediaPlaybackDeclareFailed,
        )
        // startForeground only when the declared type set changes; otherwise the
        // notification is just re-posted through NotificationManager.notify().
        if (required != declaredTypes) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                required,
            )
            declaredTypes = required
        } else {
            notifications.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Returns whether the service is still in the foreground. Example: active stream with an audio
     * duty; the first retry declares camera and microphone only; if that throws, the stream is
     * stopped and treated as idle, then the service stops unless a duty is left, in which case
     * duties are demoted and one non-live promote is tried.
     */
    private fun demoteAfterPromoteFailure(cause: Exception): Boolean {
        Log.e(TAG, "startForeground failed; demoting", cause)
        if (lastState.isActive()) {
            // Sets mediaPlaybackDeclareFailed, which feeds every later typesFor call, and shuts
            // down the web source hosts behind the audio duties.
            demoteAudioDuty()
            try {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
                declaredTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                return true
            } catch (e: Exception) {
                Log.e(TAG, "live-only retry after promote failure also failed; stopping the stream", e)
                streamController.stop()
                // Forced to Idle so the next notification and typesFor treat the stream as
                // inactive before the controller's state flow reports it.
                lastState = StreamState.Idle
                releaseLocks()
            }
        }

        // No duty text remains to keep the service up, so it stops; stopRequested is set first so
        // start checks that read it see the stop in progress.
        if (chatDutyText == null && audioDutyText == null && visualAudioDutyText == null) {
            stopRequested = true
            stopSelf()
            return false
        }
        // demoteAudioDuty clears only the visual-audio text and leaves audioDutyText set, so the
        // typesFor call below still receives true for audio when an audio duty existed.
        demoteAudioDuty()
        demoteChatDuty()
        return try {
            val required = typesFor(
                false,
                audioDutyText != null || visualAudioDutyText != null,
                mediaPlaybackDeclareFailed,
            )
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), required)
            declaredTypes = required
            true
        } catch (e: Exception) {
            Log.e(TAG, "demote after promote failure also failed; stopping", e)
            stopRequested = true
            stopSelf()
            false
        }
    }

    private fun demoteAudioDuty() {
        mediaPlaybackDeclareFailed = true
        if (audioDutyText != null) audioWebSourceHost.shutdownForExit()
        if (visualAudioDutyText != null) visualWebSourceHost.shutdownForExit()
        visualAudioDutyText = null
    }

    /**
     * Drops the chat line now and schedules one reclaim attempt; a missing chat duty returns
     * without doing anything.
     */
    private fun demoteChatDuty() {
        val text = chatDutyText ?: return
        chatDutyText = null
        chatDutyDemoted = true
        reclaimChatDutyOnce(text)
    }

    private fun reclaimChatDutyOnce(text: String) {
        // Runs in the companion scope so it survives this instance; setChatDuty and stop clear
        // chatDutyDemoted, which cancels the reclaim in effect, and a reclaim whose refresh fails
        // clears the text again.
        offRefreshRetryScope.launch {
            delay(DUTY_OFF_REFRESH_RETRY_MS)
            if (!chatDutyDemoted) return@launch
            chatDutyDemoted = false
            chatDutyText = text
            val reclaimed = refresh(this@StreamingService, allowFreshForegroundStart = false)
            if (!reclaimed) {
                chatDutyText = null
            }
        }
    }

    /**
     * Lines are ordered status (only while active), chat, audio, visual audio. Example: active
     * with chat text "Chat" gives content "<status> · Chat" and one line per entry in the expanded
     * view; with no lines the idle string is shown.
     */
    private fun buildNotification(): Notification {
        val active = lastState.isActive()
        val details = listOfNotNull(
            if (active) statusText(lastState, lastInfo, lastNetwork, lastBondingStats, lastUplinkStats) else null,
            chatDutyText,
            audioDutyText,
            visualAudioDutyText,
        )
        val shown = details.ifEmpty { listOf(getString(R.string.streaming_notification_idle_text)) }
        val text = shown.joinToString(" · ")
        val bigText = shown.joinToString("\n")

        val appIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val openPending = PendingIntent.getActivity(
            this,
            REQUEST_OPEN,
            appIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        val exitPending = PendingIntent.getBroadcast(
            this,
            REQUEST_EXIT,
            Intent(this, StreamStopReceiver::class.java).setAction(StreamStopReceiver.ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setSmallIcon(R.drawable.ic_notification_broadcast)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        if (active) {
            val stopPending = PendingIntent.getBroadcast(
                this,
                REQUEST_STOP,
                Intent(this, StreamStopReceiver::class.java).setAction(StreamStopReceiver.ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                R.drawable.ic_notification_stop,
                getString(R.string.notification_action_stop),
                stopPending,
            )
        } else {
            // FLAG_UPDATE_CURRENT replaces the extra on each build, since an existing
            // PendingIntent that otherwise matches would keep its old extras.
            val startPending = PendingIntent.getActivity(
                this,
                REQUEST_START,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(
                        "com.meldenor.stream.extra.AUTO_START_STREAM",
                        appSettingsStore.autoStartTokenBlocking(),
                    ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(
                R.drawable.ic_notification_start,
                getString(R.string.notification_action_start),
                startPending,
            )
        }

        // The exit action is added in every state, after start or stop.
        builder.addAction(R.drawable.ic_notification_exit, getString(R.string.notification_action_exit), exitPending)

        return builder.build()
    }

    /**
     * IMPORTANCE_LOW keeps the ongoing notification silent; creating a channel that already exists
     * does not reset its importance.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Streaming",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "The always-present Dual IRL Stream status/control notification."
        }
        notifications.createNotificationChannel(channel)
    }

    /**
     * Snapshot of one combined emission; the collector copies it field by field into the cached
     * last values.
     */
    private data class NotificationInputs(
        val state: StreamState,
        val info: StreamInfo?,
        val network: NetworkType,
        val bondingStats: List<SrtlaLinkStat>,
        val uplinkStats: UplinkStats?,
    )

    companion object {
        private const val TAG = "MeldeNorStream"
        private const val CHANNEL_ID = "streaming"
        const val NOTIFICATION_ID = 1

        /**
         * Distinct request codes keep the four PendingIntents from matching one another and being
         * merged.
         */
        private const val REQUEST_OPEN = 0
        private const val REQUEST_STOP = 1
        private const val REQUEST_EXIT = 2
        private const val REQUEST_START = 3

        // delay before retrying a failed duty-off refresh or reclaiming a demoted chat duty.
        private const val DUTY_OFF_REFRESH_RETRY_MS = 5_000L

        /**
         * Process-wide and never cancelled, so delayed retries and reclaims outlive any service
         * instance.
         */
        private val offRefreshRetryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        @Volatile private var serviceRunning = false

        @Volatile private var chatDutyText: String? = null

        @Volatile private var audioDutyText: String? = null

        @Volatile private var visualAudioDutyText: String? = null

        // set when a promote failed and the audio duties were demoted. cleared on a fresh live
        // start, on a new audio opt-in and on destroy.
        @Volatile private var mediaPlaybackDeclareFailed = false

        // set when the chat duty was dropped after a promote failure; the pending one-shot
        // reclaim only runs while it is still set.
        @Volatile internal var chatDutyDemoted = false

        // set by an explicit operator exit; cleared only through clearExitedByOperator().
        @Volatile private var exitedByOperator = false

        /**
         * Set while a stop is in progress and passed with exitedByOperator to serviceStartRefused,
         * which gates every start path here.
         */
        @Volatile private var stopRequested = false

        val isRunning: Boolean
            get() = serviceRunning

        fun clearExitedByOperator() {
            exitedByOperator = false
        }

        // starts the service as a foreground service unless it is already running or a start
        // is refused. idempotent (a no-op when already running).
        fun ensureRunning(context: Context) {
            if (isRunning || serviceStartRefused(stopRequested, exitedByOperator)) return
            try {
                context.startForegroundService(Intent(context, StreamingService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService failed", e)
            }
        }

        /**
         * If stopService reports nothing was stopped, stopRequested is reset, but exitedByOperator
         * stays set until clearExitedByOperator is called.
         */
        fun stop(context: Context) {
            stopRequested = true
            exitedByOperator = true
            chatDutyDemoted = false
            val stopping = context.stopService(Intent(context, StreamingService::class.java))
            if (!stopping) stopRequested = false
        }

        // sets or clears the chat duty line and refreshes the service. returns whether the
        // refresh succeeded; a failed clear is retried once.
        fun setChatDuty(context: Context, active: Boolean, text: String?): Boolean {
            chatDutyDemoted = false // a store change supersedes any prior demote notice
            chatDutyText = if (active) text else null
            val promoted = refresh(context)
            if (!promoted && !active) retryRefreshOnce(context)
            return promoted
        }

        /**
         * Same contract as setChatDuty: returns the refresh result and retries a failed clear once
         * after the delay.
         */
        fun setAudioDuty(context: Context, active: Boolean, text: String?): Boolean {
            audioDutyText = if (active) text else null
            // a deliberate fresh opt-in clears any prior declare-failure excusal so the type can be
            // attempted again.
            if (active) mediaPlaybackDeclareFailed = false
            val promoted = refresh(context)
            if (!promoted && !active) retryRefreshOnce(context)
            return promoted
        }

        /**
         * The line text comes from a string resource, so callers pass only the active flag.
         */
        fun setVisualAudioDuty(context: Context, active: Boolean): Boolean {
            visualAudioDutyText = if (active) {
                context.getString(R.string.visual_web_source_notification_text)
            } else {
                null
            }
            if (active) mediaPlaybackDeclareFailed = false
            val promoted = refresh(context)
            if (!promoted && !active) retryRefreshOnce(context)
            return promoted
        }

        // best-effort one-shot retry for a `setXDuty(false)` whose refresh failed.
        private fun retryRefreshOnce(context: Context) {
            // The retry uses allowFreshForegroundStart = false and ignores its result, so it runs
            // once at most.
            offRefreshRetryScope.launch {
                delay(DUTY_OFF_REFRESH_RETRY_MS)
                refresh(context, allowFreshForegroundStart = false)
            }
        }

        /**
         * Returns false when a start is refused or throws, such as when starts from the background
         * are restricted. A start call counts as success when it returns a non-null component
         * name; the choice among the four actions is left to refreshAction.
         */
        internal fun refresh(
            context: Context,
            allowFreshForegroundStart: Boolean = true,
        ): Boolean {
            if (serviceStartRefused(stopRequested, exitedByOperator)) return false
            return try {
                when (
                    refreshAction(
                        isRunning,
                        allowFreshForegroundStart,
                        chatDutyText != null ||
                            audioDutyText != null ||
                            visualAudioDutyText != null,
                    )
                ) {
                    // startService re-runs onStartCommand, which re-promotes.
                    RefreshAction.START_SERVICE ->
                        context.startService(Intent(context, StreamingService::class.java)) != null

                    // start as a foreground service; onStartCommand promotes it.
                    RefreshAction.START_FOREGROUND_SERVICE ->
                        context.startForegroundService(
                            Intent(context, StreamingService::class.java),
                        ) != null

                    RefreshAction.NO_OP_SUCCESS -> true
                    RefreshAction.NO_OP_FAILURE -> false
                }
            } catch (e: Exception) {
                Log.e(TAG, "refresh failed", e)
                false
            }
        }
    }
}
