package com.meldenor.stream.settings

import com.meldenor.stream.core.settingsbackup.SettingsBackup
import java.io.OutputStream
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Writes and reads the password-encrypted backup: the portable app settings and the stream
 * profiles in one JSON document, sealed by [SettingsBackup].
 */
@Singleton
class SettingsBackupManager @Inject constructor(
    private val appSettingsStore: AppSettingsStore,
    private val streamSettingsStore: StreamSettingsStore,
) {
    data class ImportResult(val profileCount: Int)

    suspend fun exportEncrypted(out: OutputStream, password: CharArray) {
        val doc = JSONObject()
            .put("version", BACKUP_VERSION)
            .put("settings", appSettingsStore.exportPortableSettings())
            .put("streamProfiles", streamSettingsStore.exportProfiles())
        out.write(SettingsBackup.encrypt(doc.toString().toByteArray(Charsets.UTF_8), password))
    }

    /**
     * Decrypts [bytes] (a wrong password throws [SettingsBackup.BadPasswordException]), then
     * restores the settings and replaces the profiles. A document that is not a backup throws
     * [SettingsBackup.BadFormatException] before anything is written.
     */
    suspend fun importEncrypted(bytes: ByteArray, password: CharArray): ImportResult {
        val plain = SettingsBackup.decrypt(bytes, password)
        val doc = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull()
        val settings = doc?.optJSONObject("settings")
        val profiles = doc?.optJSONObject("streamProfiles")
        if (settings == null || profiles == null) {
            throw SettingsBackup.BadFormatException("That file isn't a valid backup.")
        }
        appSettingsStore.importPortableSettings(settings)
        return ImportResult(streamSettingsStore.importProfiles(profiles))
    }

    private companion object {
        const val BACKUP_VERSION = 1
    }
}
