package com.meldenor.stream.ui

/** What leaving the preview releases. */
enum class OffScreenPreviewAction { RELEASE_CAMERAS_ONLY, RELEASE_ALL, KEEP_ALL }

/**
 * No stream: everything goes. A stream keeps its cameras, except while it waits for the network,
 * when the cameras go until it is back (the engine stays for the stream).
 */
fun offScreenPreviewAction(streamActive: Boolean, waitingForNetwork: Boolean): OffScreenPreviewAction = when {
    !streamActive -> OffScreenPreviewAction.RELEASE_ALL
    waitingForNetwork -> OffScreenPreviewAction.RELEASE_CAMERAS_ONLY
    else -> OffScreenPreviewAction.KEEP_ALL
}
