/*
 * Checks that SettingsBackup output decrypts to the same bytes only with the same password. It
 * also checks that decrypt uses separate exception types to tell a wrong password or altered
 * header apart from data that is not a backup at all.
 */
package com.meldenor.stream.core.settingsbackup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SettingsBackupTest {
    private val plain = """{"settings":{"theme_mode":{"t":"s","v":"dark"}},"profiles":[]}""".toByteArray()

    @Test
    fun backupReadsBackWithItsPassword() {
        val blob = SettingsBackup.encrypt(plain, "correct horse".toCharArray())
        assertArrayEquals(plain, SettingsBackup.decrypt(blob, "correct horse".toCharArray()))
    }

    @Test
    fun wrongPasswordAndForeignFilesAreTold() {
        val blob = SettingsBackup.encrypt(plain, "correct horse".toCharArray())
        assertThrows(SettingsBackup.BadPasswordException::class.java) {
            SettingsBackup.decrypt(blob, "wrong".toCharArray())
        }
        // The header is authenticated too: a changed salt byte fails like a wrong password.
        val altered = blob.copyOf().also { it[8] = (it[8] + 1).toByte() }
        assertThrows(SettingsBackup.BadPasswordException::class.java) {
            SettingsBackup.decrypt(altered, "correct horse".toCharArray())
        }
        // Plain JSON, a blob cut to 40 bytes and one with byte 4 overwritten must each be rejected
        // as not a backup, not as a bad password.
        for (notBackup in listOf(plain, blob.copyOf(40), blob.copyOf().also { it[4] = 9 })) {
            assertThrows(SettingsBackup.BadFormatException::class.java) {
                SettingsBackup.decrypt(notBackup, "correct horse".toCharArray())
            }
        }
    }
}
