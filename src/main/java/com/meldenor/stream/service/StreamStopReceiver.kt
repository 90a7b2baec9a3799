/*
 * Handles the notification's two broadcasts and ignores any other action. The work runs on the
 * main looper while goAsync holds the broadcast open. Stop ends only the stream. Exit also stops
 * the service, shuts down both web-source hosts, the chat engine and the keep-alive, halts the
 * heartbeat and raises the exit signal. Either way, the notification is then cancelled unless the
 * service still reports running.
 */
package com.meldenor.stream.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Receives the notification's actions: stop the stream / exit. */
@AndroidEntryPoint(BroadcastReceiver::class)
class StreamStopReceiver : Hilt_StreamStopReceiver() {

    @Inject lateinit var streamController: StreamController
    @Inject lateinit var audioWebSourceHost: AudioWebSourceHost
    @Inject lateinit var backgroundChatEngine: BackgroundChatEngine
    @Inject lateinit var chatKeepAliveManager: ChatKeepAliveManager
    @Inject lateinit var appExitSignal: AppExitSignal
    @Inject lateinit var visualWebSourceHost: VisualWebSourceHost
    @Inject lateinit var streamForegroundManager: StreamForegroundManager

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt-generated base injects the lateinit fields here, so this call must come before
        // any of them is used.
        super.onReceive(context, intent)
        val action = intent.action
        if (action != ACTION_STOP && action != ACTION_EXIT) return
        // The posted block runs after onReceive returns; the pending result keeps the broadcast
        // alive until finish is called at the end of that block.
        val pending = goAsync()
        Handler(Looper.getMainLooper()).post {
            if (action == ACTION_STOP) {
                streamController.stop()
            } else if (action == ACTION_EXIT) {
                StreamingService.stop(context)
                streamController.stop()
                audioWebSourceHost.shutdownForExit()
                visualWebSourceHost.shutdownForExit()
                backgroundChatEngine.shutdownForExit()
                chatKeepAliveManager.shutdownForExit()
                // Without this, the heartbeat would keep calling ensureRunning and could restart
                // the service stopped above while the app is still in the foreground.
                streamForegroundManager.shutdownForExit()
                appExitSignal.requestExit()
            }
            if (!StreamingService.isRunning) {
                NotificationManagerCompat.from(context).cancel(StreamingService.NOTIFICATION_ID)
            }
            pending.finish()
        }
    }

    companion object {
        const val ACTION_STOP = "com.meldenor.stream.action.STOP_STREAM"
        const val ACTION_EXIT = "com.meldenor.stream.action.EXIT_APP"
    }
}
