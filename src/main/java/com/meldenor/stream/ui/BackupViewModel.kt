package com.meldenor.stream.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.settingsbackup.SettingsBackup
import com.meldenor.stream.settings.SettingsBackupManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the "Backup & restore" screen: writes an encrypted settings backup to a chosen
 * document, or reads one back and imports it. The password is never stored.
 */
@HiltViewModel
class BackupViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val manager: SettingsBackupManager,
) : ViewModel() {

    private companion object {
        /// Upper bound on a backup read by [readBounded]. Checked incrementally so an
        /// oversized document is rejected during the read, not after the whole payload
        /// is already buffered in RAM.
        const val MAX_BACKUP_BYTES = 4 * 1024 * 1024 // 4 MB
    }

    /**
     * Working is set before the IO coroutine starts. Success or Error then stays until clearResult
     * or the next export or import replaces it.
     */
    sealed interface State {
        data object Idle : State
        data object Working : State
        data class Success(val message: String) : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /// Export password staged by [stageExportPassword] and consumed by [exportTo].
    /// Cleared (zero-filled) the moment it's consumed or abandoned.
    private var stagedExportPassword: CharArray? = null

    /**
     * Takes ownership of the array: it is zero-filled when replaced, cancelled, consumed or in
     * onCleared, so the caller must not read it afterwards. Staging the array that is already
     * staged zero-fills it before storing it.
     */
    fun stageExportPassword(password: CharArray) {
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = password
    }

    /// Abandons a staged-but-unconsumed export password without exporting.
    /// Idempotent; safe to call when nothing is staged.
    fun cancelStagedExport() {
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = null
    }

    /// Writes the staged password's encrypted backup to [uri], consuming (and zero-filling)
    /// the staged password unconditionally — success, failure, or cancellation all discard
    /// it, so a stale password can never linger in memory between attempts.
    fun exportTo(uri: Uri) {
        // The field is cleared before the null check. A second exportTo without a new stage
        // therefore finds null and reports the interrupted error instead of reusing a password.
        val password = stagedExportPassword
        stagedExportPassword = null
        if (password == null) {
            _state.value = State.Error("Export was interrupted — please try again.")
            return
        }
        _state.value = State.Working
        viewModelScope.launch {
            try {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // A null stream from the resolver becomes an IllegalStateException via
                        // error(), and its message ends up in State.Error.
                        context.contentResolver.openOutputStream(uri)?.use { out ->
                            manager.exportEncrypted(out, password)
                        } ?: error("Couldn't open the destination file for writing.")
                    }
                }.fold(
                    onSuccess = {
                        _state.value = State.Success("Backup saved. Keep the file private — it contains your stream keys (encrypted).")
                    },
                    onFailure = { t ->
                        _state.value = State.Error(t.message ?: "Export failed.")
                    },
                )
            } finally {
                // Runs after fold, so the password stays intact for the whole encryption call.
                password.fill('\u0000')
            }
        }
    }

    /// Reads [uri]'s encrypted backup and imports it through [SettingsBackupManager].
    /// Consumes (and zero-fills) [password] unconditionally, mirroring [exportTo].
    ///
    /// A [SecurityException]/[FileNotFoundException] gets a message asking the user to
    /// open the file again rather than a generic "Import failed".
    fun import(uri: Uri, password: CharArray) {
        _state.value = State.Working
        viewModelScope.launch {
            try {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // readBounded runs inside use, so the stream is closed even when the size
                        // cap throws. That exception reaches onFailure as BadFormatException and
                        // shows its own message.
                        context.contentResolver.openInputStream(uri)?.use { `in` ->
                            manager.importEncrypted(readBounded(`in`), password)
                        } ?: error("Couldn't open that file.")
                    }
                }.fold(
                    onSuccess = { result ->
                        val count = result.profileCount
                        val profiles = if (count == 1) "1 profile" else "$count profiles"
                        _state.value = State.Success("Imported $profiles and your settings.")
                    },
                    onFailure = { t ->
                        _state.value = when (t) {
                            // Wrong password and a corrupted file share one message.
                            is SettingsBackup.BadPasswordException ->
                                State.Error("Wrong password, or the file is corrupted.")
                            is SettingsBackup.BadFormatException ->
                                State.Error(t.message ?: "That file isn't a valid backup.")
                            is SecurityException, is FileNotFoundException ->
                                State.Error("This backup can no longer be opened. Open the file again to import it.")
                            else -> State.Error("Import failed.")
                        }
                    },
                )
            } finally {
                // The typed password must not linger in memory — success and failure
                // both discard it the same way.
                password.fill('\u0000')
            }
        }
    }

    /// Reads [input] fully, but hard-caps the total at [MAX_BACKUP_BYTES] — rejecting an
    /// oversized document as a [SettingsBackup.BadFormatException] with a friendly message
    /// before it can exhaust memory.
    private fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        // An Int is enough. The loop stops at most one buffer past the cap: 4,194,304 + 8,192 =
        // 4,202,496 bytes.
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Checked before write, so out never grows past the cap. A file of exactly 4,194,304
            // bytes is accepted, and one byte more is rejected.
            if (total > MAX_BACKUP_BYTES) {
                throw SettingsBackup.BadFormatException("That file is too large to be a Dual IRL Stream backup.")
            }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Only resets the shown result; a staged export password is left as is.
     */
    fun clearResult() {
        _state.value = State.Idle
    }

    override fun onCleared() {
        // If the screen is torn down while a staged export password is still held,
        // zero it out rather than leaving it in RAM.
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = null
        super.onCleared()
    }
}
