/*
 * Keeps hidden web-audio WebViews alive by running a media-playback foreground service with an
 * ongoing notification. The controller hands the notification config to the service through a
 * static field and then starts it. The service reads that field in each onStartCommand, so the
 * field must be set before every start. The notification's Exit action sends the service an intent
 * that runs the config's onExit callback and stops it.
 */
package com.meldenor.stream.core.websourcehost

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

/** What the foreground notification of the web-audio hosts shows, and what its Exit action runs. */
data class AudioWebSourceNotificationConfig(
    val contentIntentActivity: Class<out Activity>,
    val iconResId: Int,
    val title: String,
    val contentText: String,
    val exitActionIconResId: Int,
    val exitActionTitle: String,
    val onExit: () -> Unit,
)

/** Starts and stops the foreground duty that keeps hidden web-audio WebViews alive. */
interface AudioWebSourceServiceController {
    /** @return whether the foreground duty is now running. */
    fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean
    fun stop(context: Context)
}

/** Runs the duty as [AudioWebSourceService], a media-playback foreground service of its own. */
class DefaultAudioWebSourceServiceController : AudioWebSourceServiceController {
    override fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean {
        // Set before the start so onStartCommand finds it; each start replaces the config used by
        // the notifications built after it.
        AudioWebSourceService.config = config
        // Any exception from starting the service is logged and returned as false instead of
        // reaching the caller.
        return runCatching { context.startForegroundService(Intent(context, AudioWebSourceService::class.java)) }
            .onFailure { Log.w(TAG, "audio web-source service not started: ${it.message}") }
            .isSuccess
    }

    override fun stop(context: Context) {
        // Stopping leaves the static config in place; the next start overwrites it.
        context.stopService(Intent(context, AudioWebSourceService::class.java))
    }

    private companion object {
        const val TAG = "MeldeNorStream"
    }
}

class AudioWebSourceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no config, as in a fresh process where the controller never ran, no notification
        // can be built, so the service stops instead of going foreground.
        val cfg = config ?: run { stopSelf(); return START_NOT_STICKY }
        // Exit runs the callback and stops without calling startForeground for this start.
        if (intent?.action == ACTION_EXIT) {
            cfg.onExit()
            stopSelf()
            return START_NOT_STICKY
        }
        // Each non-exit start rebuilds the notification under the same id, so it replaces the
        // shown one rather than adding another.
        startForeground(NOTIFICATION_ID, notification(cfg), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        return START_STICKY
    }

    private fun notification(cfg: AudioWebSourceNotificationConfig): Notification {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, cfg.title, NotificationManager.IMPORTANCE_LOW))
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, Intent(this, cfg.contentIntentActivity), flags)
        // Request code 1 keeps this apart from the open intent's 0; it targets this service, which
        // is how ACTION_EXIT reaches onStartCommand.
        val exit = PendingIntent.getService(this, 1, Intent(this, AudioWebSourceService::class.java).setAction(ACTION_EXIT), flags)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(cfg.iconResId)
            .setContentTitle(cfg.title)
            .setContentText(cfg.contentText)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, cfg.exitActionTitle, exit).build())
            .build()
    }

    internal companion object {
        const val CHANNEL_ID = "web_audio"
        const val NOTIFICATION_ID = 2
        const val ACTION_EXIT = "com.meldenor.stream.action.EXIT_WEB_AUDIO"

        /** Set by the controller before each start; the service reads it in onStartCommand. */
        @Volatile
        var config: AudioWebSourceNotificationConfig? = null
    }
}
