/*
 * Holds reusable Compose text contents for the chat settings screen as lambdas created once in a
 * singleton. Entries typed RowScope.() -> Unit fit a Material3 Button content slot, while plain ()
 * -> Unit entries fit a text field label slot.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label and button contents used by the chat settings screen.
object ChatSettingsLabels {
    /**
     * This takes no receiver, so it can be passed wherever a label slot expects () -> Unit.
     */
    internal val kickSlugLabel: @Composable () -> Unit = {
        Text("Kick channel slug")
    }
    internal val twitchChannelLabel: @Composable () -> Unit = {
        Text("Twitch channel name")
    }
    /**
     * The RowScope receiver lets this be passed as button content, which lays its children out in
     * a row.
     */
    internal val disconnectTwitchButton: @Composable RowScope.() -> Unit = {
        Text("Disconnect Twitch")
    }
    internal val openTwitchActivateButton: @Composable RowScope.() -> Unit = {
        Text("Open twitch.tv/activate")
    }
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val connectTwitchButton: @Composable RowScope.() -> Unit = {
        Text("Connect Twitch to see detailed stream info")
    }
    /**
     * This shows the same text as connectTwitchButton, so a caller gets the same output from
     * either name.
     */
    internal val connectTwitchAgainButton: @Composable RowScope.() -> Unit = {
        Text("Connect Twitch to see detailed stream info")
    }
    internal val rumbleApiUrlLink: @Composable RowScope.() -> Unit = {
        Text("Get your API URL \u2192 rumble.com/account/livestream-api")
    }
    internal val rumbleApiUrlLabel: @Composable () -> Unit = {
        Text("Rumble API URL")
    }
    internal val youtubeApiKeyLink: @Composable RowScope.() -> Unit = {
        Text("Get an API key \u2192 console.cloud.google.com")
    }
    internal val youtubeApiKeyLabel: @Composable () -> Unit = {
        Text("YouTube API key")
    }
    internal val liveVideoUrlLabel: @Composable () -> Unit = {
        Text("Live video URL")
    }
    internal val channelHandleLabel: @Composable () -> Unit = {
        Text("Channel handle (e.g. @somechannel)")
    }
    internal val backButton: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
