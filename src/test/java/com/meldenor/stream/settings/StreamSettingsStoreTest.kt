/*
 * Checks StreamSettingsStore's list of stream profiles and its selection, then
 * SettingsBackupManager's password-encrypted export and import across both stores. setUp clears
 * both DataStores so each test starts with no profiles and default app settings. A backup is
 * taken, the stores are changed, and the test checks that only the right password brings the
 * earlier state back.
 */
package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.settingsbackup.SettingsBackup
import com.meldenor.stream.core.streaming.StreamSettings
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSettingsStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var profiles: StreamSettingsStore

    @Before
    fun setUp() = runBlocking {
        context.appSettingsDataStore.edit { it.clear() }
        context.streamSettingsDataStore.edit { it.clear() }
        profiles = StreamSettingsStore(context)
    }

    @Test
    fun profilesAreAddedSelectedEditedAndRemoved() = runBlocking {
        // With no profiles at all, the active settings are the defaults.
        assertEquals(StreamSettings(), profiles.activeSettings.first())
        // The name " Main " is stored trimmed as "Main". addProfile returns the stored profile
        // with its id.
        val a = profiles.addProfile(" Main ", StreamSettings(url = "rtmp://a/live", videoBitrateKbps = 4000))
        val b = profiles.addProfile("Backup", StreamSettings(url = "srt://b:9000", bonding = true))
        assertEquals(listOf("Main", "Backup"), profiles.profiles.first().map { it.name })
        // With nothing selected the first profile applies.
        assertEquals(4000, profiles.activeSettings.first().videoBitrateKbps)

        // Once a profile is selected, the active settings follow it. updateProfile replaces that
        // profile by id, so its new fps shows through.
        profiles.selectProfile(b.id)
        assertEquals(b.id, profiles.selectedProfileId.first())
        assertEquals(b.settings, profiles.activeSettings.first())
        profiles.updateProfile(b.copy(settings = b.settings.copy(fps = 60)))
        assertEquals(60, profiles.activeSettings.first().fps)

        // Removing the selected profile also clears the selection.
        profiles.removeProfile(b.id)
        assertNull(profiles.selectedProfileId.first())
        assertEquals(listOf(a), profiles.profiles.first())
    }

    @Test
    fun backupRestoresSettingsAndProfilesOnlyWithItsPassword() = runBlocking {
        val settings = AppSettingsStore(context)
        val manager = SettingsBackupManager(settings, profiles)
        settings.setChatTextSize(ChatTextSize.SMALL)
        // The stream key is part of the profile, so the backup carries it too.
        val kept = profiles.addProfile("Main", StreamSettings(url = "rtmp://a/live", streamKey = "secret"))
        profiles.selectProfile(kept.id)
        val out = ByteArrayOutputStream()
        manager.exportEncrypted(out, "pw".toCharArray())

        settings.setChatTextSize(ChatTextSize.LARGE)
        profiles.removeProfile(kept.id)
        profiles.addProfile("Other", StreamSettings())
        // A wrong password throws BadPasswordException and leaves the current settings as they
        // were.
        try {
            manager.importEncrypted(out.toByteArray(), "nope".toCharArray())
            fail("a wrong password must not import")
        } catch (_: SettingsBackup.BadPasswordException) {
        }
        assertEquals(ChatTextSize.LARGE, settings.chatTextSize.first())

        // The right password restores the chat size and replaces the profile list with exactly the
        // exported profile, so the active settings again carry its key.
        val result = manager.importEncrypted(out.toByteArray(), "pw".toCharArray())
        assertEquals(1, result.profileCount)
        assertEquals(ChatTextSize.SMALL, settings.chatTextSize.first())
        assertEquals(listOf(kept), profiles.profiles.first())
        assertEquals("secret", profiles.activeSettings.first().streamKey)
    }
}
