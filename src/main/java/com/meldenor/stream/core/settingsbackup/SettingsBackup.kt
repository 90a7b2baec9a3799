package com.meldenor.stream.core.settingsbackup

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The password-protected envelope of a settings backup file:
 * magic "MNSB", a version byte, a 16-byte salt, a 12-byte IV, then the AES-256-GCM ciphertext
 * and tag. The key comes from the password through PBKDF2-HMAC-SHA256, and the header is
 * authenticated along with the contents.
 */
object SettingsBackup {

    /** The contents failed authentication: a wrong password, or a file altered after export. */
    class BadPasswordException : Exception("Wrong password, or the backup is corrupted.")

    /** The file is not a backup this app can read. */
    class BadFormatException(message: String) : Exception(message)

    private val MAGIC = byteArrayOf('M'.code.toByte(), 'N'.code.toByte(), 'S'.code.toByte(), 'B'.code.toByte())
    private const val VERSION: Byte = 1
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val HEADER_BYTES = 4 + 1 + SALT_BYTES + IV_BYTES
    private const val TAG_BITS = 128
    private const val PBKDF2_ITERATIONS = 310_000
    private const val KEY_BITS = 256

    private val random = SecureRandom()

    fun encrypt(plain: ByteArray, password: CharArray): ByteArray {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val header = MAGIC + VERSION + salt + iv
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(header)
        return header + cipher.doFinal(plain)
    }

    /**
     * Throws [BadFormatException] when [blob] is not a backup of a known version, and
     * [BadPasswordException] when its contents don't authenticate under [password].
     */
    fun decrypt(blob: ByteArray, password: CharArray): ByteArray {
        if (blob.size < HEADER_BYTES + TAG_BITS / 8 || !blob.copyOfRange(0, 4).contentEquals(MAGIC)) {
            throw BadFormatException("That file isn't a valid backup.")
        }
        if (blob[4] != VERSION) {
            throw BadFormatException("This version of the app can't read that backup's format.")
        }
        val salt = blob.copyOfRange(5, 5 + SALT_BYTES)
        val iv = blob.copyOfRange(5 + SALT_BYTES, HEADER_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(blob, 0, HEADER_BYTES)
        return try {
            cipher.doFinal(blob, HEADER_BYTES, blob.size - HEADER_BYTES)
        } catch (e: AEADBadTagException) {
            throw BadPasswordException()
        }
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
