package com.meldenor.stream.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Receives the commit status of the session [AndroidAppUpdater.install] opened. It is not
 * exported, so only the installer's PendingIntent reaches it.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirmation screen. A receiver has no task of its own to start it in.
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // On success the running app is replaced, so there is no one left to tell.
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "Update installed.")
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "Update install failed (status $status): $message")
                _failures.tryEmit(
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "The update was cancelled."
                    else "The update couldn't be installed.",
                )
            }
        }
    }

    companion object {
        private const val TAG = "UpdateInstallReceiver"
        private val _failures = MutableSharedFlow<String>(extraBufferCapacity = 1)

        /** Messages for installs that didn't go through; [UpdaterController] shows them. */
        val failures: SharedFlow<String> = _failures
    }
}
