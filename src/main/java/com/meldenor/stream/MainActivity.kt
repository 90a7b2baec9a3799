/*
 * Hosts the Compose UI and ties injected singletons to this activity's lifecycle. onCreate binds
 * the managers and web-source hosts, finishes the task on each exit request, reads the launching
 * intent and themes the content from the stored theme mode. onStart and onStop forward foreground
 * state, and onResume and onPause forward resumed state. Intents from onCreate and onNewIntent
 * fill two Compose state fields, which AppRoot reads and clears through its callbacks.
 */
package com.meldenor.stream

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.service.AppExitSignal
import com.meldenor.stream.service.BackgroundChatEngine
import com.meldenor.stream.service.ChatKeepAliveManager
import com.meldenor.stream.service.StreamForegroundManager
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.ui.AppRoot
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Intent extra whose value must equal the stored auto-start token before a stream is auto-started.
 */
private const val EXTRA_AUTO_START_STREAM = "com.meldenor.stream.extra.AUTO_START_STREAM"

// No Hilt Gradle plugin here: the annotation names the base class and the activity extends the generated one.
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var appSettingsStore: AppSettingsStore
    @Inject lateinit var streamForegroundManager: StreamForegroundManager
    @Inject lateinit var chatKeepAliveManager: ChatKeepAliveManager
    @Inject lateinit var backgroundChatEngine: BackgroundChatEngine
    @Inject lateinit var audioWebSourceHost: AudioWebSourceHost
    @Inject lateinit var visualWebSourceHost: VisualWebSourceHost
    @Inject lateinit var appExitSignal: AppExitSignal

    /**
     * Compose state set by readIntent and cleared only when AppRoot calls onImportUriConsumed, so
     * the Uri stays pending across recompositions until it is handled.
     */
    private var importUri by mutableStateOf<Uri?>(null)
    private var autoStartRequested by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The managers' bind() starts their loops each time it is called: once per (singleton) manager.
        if (boundManager !== streamForegroundManager) {
            // boundManager lives in the companion, so it outlives this instance: a recreated
            // activity that gets the same singleton skips the block, while a different manager
            // instance binds again.
            boundManager = streamForegroundManager
            streamForegroundManager.bind()
            chatKeepAliveManager.bind()
        }
        // These three are bound on every onCreate, including recreations, with no guard like the
        // one above.
        backgroundChatEngine.bind()
        audioWebSourceHost.bind()
        visualWebSourceHost.bind()
        // Collected in lifecycleScope, so the listener stops when this activity is destroyed; each
        // emitted request closes the activity and removes its task.
        lifecycleScope.launch { appExitSignal.exitRequests.collect { finishAndRemoveTask() } }
        readIntent(intent)
        // Read blocking before setContent so the first frame already uses the stored theme;
        // collectAsState starts from this value until the flow emits.
        val initialTheme = appSettingsStore.themeModeBlocking()
        setContent {
            val themeMode by appSettingsStore.themeMode.collectAsState(initialTheme)
            val dark = when (themeMode) {
                // SYSTEM follows the device setting, which is read again on each recomposition.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface {
                    AppRoot(
                        importUri = importUri,
                        onImportUriConsumed = { importUri = null },
                        autoStartRequested = autoStartRequested,
                        onAutoStartConsumed = { autoStartRequested = false },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Foreground here means visible (onStart to onStop); resumed state is tracked separately
        // in onResume and onPause.
        setAppForeground(true)
    }

    override fun onResume() {
        super.onResume()
        backgroundChatEngine.setAppResumed(true)
    }

    override fun onPause() {
        // Cleared before super.onPause, mirroring onStop, which clears foreground before calling
        // super.
        backgroundChatEngine.setAppResumed(false)
        super.onPause()
    }

    override fun onStop() {
        setAppForeground(false)
        super.onStop()
    }

    /**
     * Fans one flag out to four components; the audio host receives it as visibility.
     */
    private fun setAppForeground(foreground: Boolean) {
        streamForegroundManager.setAppForeground(foreground)
        chatKeepAliveManager.setAppForeground(foreground)
        backgroundChatEngine.setAppForeground(foreground)
        audioWebSourceHost.setAppVisible(foreground)
    }

    /** A backup file opened with the app, or the notification's Start with the stored token. */
    private fun readIntent(intent: Intent?) {
        intent ?: return
        // VIEW carries the Uri as data and SEND carries it as EXTRA_STREAM; other actions give
        // null, which leaves any pending importUri untouched.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        }
        if (uri != null) importUri = uri
        val token = intent.getStringExtra(EXTRA_AUTO_START_STREAM)
        // A missing extra or a token that doesn't match leaves autoStartRequested as it was; only
        // an exact match sets it.
        if (token != null && token == appSettingsStore.autoStartTokenBlocking()) autoStartRequested = true
        // Consumed here, so a recreated activity does not start again from the same intent.
        intent.removeExtra(EXTRA_AUTO_START_STREAM)
    }

    private companion object {
        var boundManager: StreamForegroundManager? = null
    }
}
