/*
 * Compose UI tests under Robolectric for the backup, update and web-source settings screens, each
 * wired to real view models over a freshly cleared AppSettingsStore. The rule chain puts
 * DeclareComponentActivity outside the compose rule, so it applies before the activity starts.
 * Each test drives a screen by its visible text and then waits, through waitFor, until the
 * expected write reaches the store or the view model's state.
 */
package com.meldenor.stream.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.streaming.StreamEngine
import com.meldenor.stream.core.update.AndroidAppUpdater
import com.meldenor.stream.core.update.UpdaterConfig
import com.meldenor.stream.core.websource.WebSourceMode
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.SettingsBackupManager
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.update.UpdateViewModel
import com.meldenor.stream.websource.VisualWebSourceHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps every control in view without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class BackupUpdateWebSourceScreensTest {
    /**
     * This has no rule annotation of its own; it runs only as the inner part of the chain below.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeclareComponentActivity).around(compose)

    /**
     * The context comes from the compose activity, so it is only valid once the rules have started
     * it.
     */
    private val context: Context get() = compose.activity.applicationContext
    private lateinit var store: AppSettingsStore

    @Before
    fun setUp() = runBlocking {
        // The DataStore outlives a test in this process, so each test starts from an empty file.
        context.appSettingsDataStore.edit { it.clear() }
        store = AppSettingsStore(context)
    }

    private fun waitFor(condition: suspend () -> Boolean) = compose.waitForWrites(condition)

    @Test
    fun backupExportsAndImportsBackRefusingAWrongPassword() {
        val viewModel = BackupViewModel(context, SettingsBackupManager(store, StreamSettingsStore(context)))
        // The picked document: Robolectric's resolver hands out these streams for it.
        val file = Uri.parse("content://documents.test/backup.bin")
        // The export writes into this buffer, and each import reads a fresh stream over whatever
        // was written, so export and import share the same bytes.
        val written = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(file, written)
        shadowOf(context.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(written.toByteArray()) }
        var importUri by mutableStateOf<Uri?>(null)
        // The slug is "before" when exported and "after" at import time, so reading "before" at
        // the end shows the backup was applied.
        runBlocking { store.setKickSlug("before") }
        compose.setContent {
            BackupSettingsScreen(onBack = {}, importUri = importUri, onImportConsumed = { importUri = null }, viewModel = viewModel)
        }

        compose.onNodeWithText("Password").performTextInput("hunter22")
        compose.onNodeWithText("Repeat password").performTextInput("hunter22")
        compose.onNodeWithText("Export backup…").performClick()
        val activity = shadowOf(compose.activity)
        // Export asks for a create-document activity, and the result is answered with the test
        // file as if the user had picked it.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        waitFor { viewModel.state.value is BackupViewModel.State.Success }
        runBlocking { store.setKickSlug("after") }

        // Setting importUri hands the picked file to the screen, and onImportConsumed resets it to
        // null, so it is set again before each attempt.
        importUri = file
        compose.onNodeWithText("Backup password").performTextInput("wrong")
        compose.onNodeWithText("Import").performClick()
        // A wrong password ends in the Error state and shows the wrong-password message on screen.
        waitFor { viewModel.state.value is BackupViewModel.State.Error }
        compose.onNodeWithText("Wrong password, or the file is corrupted.").assertExists()

        importUri = file
        compose.onNodeWithText("Backup password").performTextInput("hunter22")
        compose.onNodeWithText("Import").performClick()
        waitFor { store.kickSlug.first() == "before" }
    }

    @Test
    fun updatesScreenKeepsTheAutoCheckSwitchAndThePromptOffersTheDownloadPage() {
        // The updater gets a fixed config; only the settings switch and the dialog are exercised,
        // not a real check.
        val updater = AndroidAppUpdater(
            context,
            UpdaterConfig("https://updates.invalid/manifest.json", PIN, 29818082, 1_000L, "0.1.454-beta", "Test-Updater"),
            OkHttpClient(),
        )
        val viewModel = UpdateViewModel(updater, store, StreamEngine(context))
        var updates = 0
        compose.setContent {
            UpdateSettingsScreen(onBack = {}, onOpenManually = {}, viewModel = viewModel)
            // A build that can't install itself sends the user to the download page.
            UpdateAvailableDialog("0.1.455-beta", canInstallInApp = false, onUpdate = { updates++ }, onDismiss = {})
        }
        // With canInstallInApp false, the dialog offers only the download page. Clicking it calls
        // onUpdate exactly once.
        compose.onNodeWithText("Version 0.1.455-beta is ready.").assertExists()
        compose.onNodeWithText("Download & install").assertDoesNotExist()
        compose.onNodeWithText("Open download page").performClick()
        assertEquals(1, updates)

        // onNode fails unless exactly one node matches, so the auto-check switch must be the only
        // toggleable control. Clicking it turns the stored setting off.
        compose.onNode(isToggleable()).performClick()
        waitFor { !store.autoUpdateCheckEnabled.first() }
    }

    @Test
    fun webSourcesAreAddedAndSizedAndARefusedUrlIsSaid() {
        // The notification config only has to exist for the audio host to be built; the tests
        // never use its values.
        val notification = AudioWebSourceNotificationConfig(ComponentActivity::class.java, 0, "", "", 0, "") {}
        val viewModel = WebSourcesViewModel(
            store,
            VisualWebSourceHost(context, flowOf(emptyList()), flowOf(null)) { true },
            AudioWebSourceHost(context, emptyFlow(), notification),
        )
        compose.setContent { WebSourcesScreen(onBack = {}, viewModel = viewModel) }

        // A plain http address on a public host is refused with this message, and nothing is
        // saved.
        compose.onNodeWithText("URL (https://\u2026)").performTextInput("http://alerts.example/widget")
        compose.onNodeWithText("Add source").performClick()
        compose.onNodeWithText("Use an https:// address (plain http:// only for a device on your local network).").assertExists()

        compose.onNodeWithText("URL (https://\u2026)").performTextReplacement("https://alerts.example/widget")
        // Once Visual mode is chosen, one source is added, enabled and in VISUAL mode.
        compose.onNodeWithText("Visual").performClick()
        compose.onNodeWithText("Add source").performClick()
        waitFor { store.webSources.first().size == 1 }
        val added = runBlocking { store.webSources.first() }.single()
        assertEquals(WebSourceMode.VISUAL, added.mode)
        assertTrue(added.enabled)

        // Clicking the size label opens the editor, and the width 640 is applied. The source's
        // audio stays unmuted.
        compose.onNodeWithText("480 px").performClick()
        compose.onNodeWithText("Width (px)").performTextReplacement("640")
        compose.onNodeWithText("Apply size").performClick()
        waitFor { store.webSources.first().single().widthPx == 640 }
        assertFalse(runBlocking { store.webSources.first() }.single().audioMuted)
    }

    private companion object {
        const val PIN = "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7"
    }
}
