/*
 * Drives the streaming service under Robolectric, with a local IngestListener as the RTMP
 * endpoint, and follows the stream by reading the posted notification's text and actions. The
 * stream and the settings answer from other threads, so every check goes through idleUntil, which
 * runs the main looper and polls. setUp builds, creates and starts the service. tearDown stops the
 * stream and waits for its controller to go idle before it destroys the service and closes the
 * ingest. The order matters because the stream's worker runs on its own thread.
 */
package com.meldenor.stream.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.streaming.IngestListener
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.EntryPoints
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StreamingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ingest = IngestListener()
    private lateinit var controller: ServiceController<StreamingService>
    private val service get() = controller.get()

    @Before
    fun setUp() {
        // The operator-exit flag is static, and the exit test leaves it set; refresh refuses to
        // start while it is set, so each test clears it before building the service.
        StreamingService.clearExitedByOperator()
        // Flags 0 and start id 1. The idleUntil that follows, with a condition that always holds,
        // runs the main looper once so the first notification gets posted.
        controller = Robolectric.buildService(StreamingService::class.java).create().startCommand(0, 1)
        idleUntil { true }
    }

    @After
    fun tearDown() {
        // Stop and awaitIdle come before destroy so the stream is already Idle when the service
        // goes away.
        service.streamController.stop()
        service.streamController.awaitIdle()
        controller.destroy()
        ingest.close()
    }

    /** Runs the main looper until [done] holds (the stream and the settings answer from other threads). */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline is ten seconds away, and each round idles the looper, checks, then sleeps
        // 20 ms. On timeout the message shows the stream state and the notification text, the two
        // things the tests wait on.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: ${service.streamController.state.value} / ${notification().text()}" }
            Thread.sleep(20)
        }
    }

    // Re-posts with an unchanged type set go through notify(), not startForeground().
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(StreamingService.NOTIFICATION_ID)
    /**
     * A missing text extra turns into the string "null" instead of a null reference, so
     * comparisons fail instead of throwing.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.actionTitles() = actions.map { it.title.toString() }
    /**
     * first throws if no action has that title, so asking for "Stop" on an idle notification fails
     * the test at once.
     */
    private fun Notification.action(title: String) = actions.first { it.title.toString() == title }.actionIntent

    private fun goLive() {
        // The URL points at the local ingest's port. The name "Cam" later shows up as "@Cam" in
        // the live text.
        service.streamController.start(StreamSettings(url = "rtmp://127.0.0.1:${ingest.port}/live", streamKey = "k"), "Cam")
        // Going live is detected only by the notification text's prefix, not by the controller
        // state.
        idleUntil { notification().text().startsWith("🔴 LIVE") }
    }

    @Test
    fun foregroundNotificationFollowsTheStreamAndStopEndsIt() {
        assertTrue(StreamingService.isRunning)
        // The shadow's last foreground id matching NOTIFICATION_ID shows startForeground was
        // called with the same id the notification is read under.
        assertEquals(StreamingService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Ready to go live", notification().text())
        assertEquals(listOf("Start", "Exit"), notification().actionTitles())
        val start = shadowOf(notification().action("Start")).savedIntent
        // The Start action's intent carries the store's current auto-start token under this extra.
        assertEquals(service.appSettingsStore.autoStartTokenBlocking(), start.getStringExtra("com.meldenor.stream.extra.AUTO_START_STREAM"))

        goLive()
        assertTrue(notification().text().contains("H264 · @Cam"))
        assertEquals(listOf("Stop", "Exit"), notification().actionTitles())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // A token that changed meanwhile reaches the Start action of the next idle notification.
        app.getSharedPreferences(AppSettingsStore.SYNC_PREFS, Context.MODE_PRIVATE).edit().putString("auto_start_token", "t2").commit()
        // send() fires the action's PendingIntent, as a tap on Stop would.
        notification().action("Stop").send()
        // The controller reaching Idle and the notification being reposted happen at different
        // moments, so each one is awaited separately.
        idleUntil { service.streamController.state.value == StreamState.Idle }
        idleUntil { notification().text() == "Ready to go live" }
        assertEquals("t2", shadowOf(notification().action("Start")).savedIntent.getStringExtra("com.meldenor.stream.extra.AUTO_START_STREAM"))
        // The wake lock taken while live is released once the stream stops.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Stop ends only the stream; the service stays running, unlike after Exit.
        assertTrue(StreamingService.isRunning)
    }

    @Test
    fun exitStopsTheServiceAndTheStreamAndAsksTheAppToClose() {
        goLive()
        var exitRequested = false
        // A receiver is built by hand and injected through Hilt's generated entry point only to
        // reach the app exit signal it holds.
        val exitSignal = StreamStopReceiver().also {
            EntryPoints.get(app, StreamStopReceiver_GeneratedInjector::class.java).injectStreamStopReceiver(it)
        }.appExitSignal
        // Main.immediate starts the collector at once on the main thread, so it is already
        // listening when Exit is sent.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch { exitSignal.exitRequests.collect { exitRequested = true } }
        notification().action("Exit").send()
        idleUntil { exitRequested }
        // The collector is cancelled so it does not outlive the test.
        job.cancel()
        // The stream's worker ends on its own thread.
        idleUntil { service.streamController.state.value == StreamState.Idle }
        // The recorded stopped service confirms stopService was called for this class.
        assertEquals(StreamingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // An exited app's service refuses to start again until the app comes back.
        assertFalse(StreamingService.refresh(app))
    }

    @Test
    fun keepAliveClaimsAndReleasesTheChatDutyWithItsSetting() {
        // A keep-alive manager is bound against the service's own settings store and marked as in
        // the foreground before its setting is toggled.
        val store = service.appSettingsStore
        val keepAlive = ChatKeepAliveManager(app, store)
        keepAlive.bind()
        keepAlive.setAppForeground(true)
        // Each duty change restarts the running service, which re-posts its notification.
        fun restartedWith(text: String): Boolean {
            // nextStartedService removes the recorded start. Only after a start is seen is
            // startCommand run with start id 2, so the service re-posts, and its text is compared.
            if (shadowOf(app).nextStartedService == null) return false
            controller.startCommand(0, 2)
            return notification().text() == text
        }
        // runBlocking only waits for the write; the manager reacts later, which is why the check
        // polls.
        runBlocking { store.setBackgroundChatKeepAliveEnabled(true) }
        idleUntil { restartedWith("Keeping chat and chat TTS running") }
        runBlocking { store.setBackgroundChatKeepAliveEnabled(false) }
        idleUntil { restartedWith("Ready to go live") }
    }
}
