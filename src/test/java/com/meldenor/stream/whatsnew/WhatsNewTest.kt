/*
 * Checks the what's-new flow. With an empty settings store and an updater configured at version
 * code 29818082 ("0.1.454-beta"), the view model offers notes for that version. Ticking the toggle
 * and pressing "Got it" stores the opt-out and the seen version. A second view model on the same
 * store then shows nothing until openManually, and the content it opens carries the opt-out.
 * DeclareComponentActivity wraps the compose rule in a RuleChain, so it is applied before the
 * activity is launched.
 */
package com.meldenor.stream.whatsnew

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.update.AndroidAppUpdater
import com.meldenor.stream.core.update.UpdaterConfig
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.ui.DeclareComponentActivity
import com.meldenor.stream.ui.waitForWrites
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    /**
     * Not a rule on its own: it runs only inside the chain below, once, after
     * DeclareComponentActivity.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeclareComponentActivity).around(compose)

    @Test
    fun notesShowOnceAfterAnUpdateAndTheOptOutIsKept() {
        val context: Context = compose.activity.applicationContext
        // Clearing removes any seen version, so the notes count as unseen and show on start.
        runBlocking { context.appSettingsDataStore.edit { it.clear() } }
        val store = AppSettingsStore(context)
        val updater = AndroidAppUpdater(
            context,
            UpdaterConfig("https://updates.invalid/manifest.json", "00", 29818082, 1_000L, "0.1.454-beta", "Test-Updater"),
            OkHttpClient(),
        )
        val viewModel = WhatsNewViewModel(store, updater)
        compose.setContent {
            val content by viewModel.content.collectAsState()
            content?.let { WhatsNewDialog(it) { optOut -> viewModel.dismiss(optOut) } }
        }
        compose.onNodeWithText("What's new in 0.1.454-beta").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Got it").performClick()
        // Waits until the opt-out read from the store holds, since the write finishes after the
        // click returns.
        compose.waitForWrites { store.whatsNewOptOut.first() }
        // Dismissing records the configured version code as seen.
        assertEquals(29818082, runBlocking { store.whatsNewLastSeenVersion.first() })

        // Seen (and opted out): a new start shows nothing until asked for.
        val next = WhatsNewViewModel(store, updater)
        compose.waitForIdle()
        assertNull(next.content.value)
        next.openManually()
        compose.waitForWrites { next.content.value != null }
        // The manually opened content carries the stored opt-out flag.
        assertTrue(next.content.value!!.optedOut)
    }
}
