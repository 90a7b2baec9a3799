/*
 * Outcome of an update download: a file, an error message, or cancellation.
 */
package com.meldenor.stream.core.update

import java.io.File

sealed interface DownloadResult {
    data class Ok(val file: File) : DownloadResult
    data class Error(val message: String) : DownloadResult
    data object Cancelled : DownloadResult
}
