package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label and button contents used by the chat settings screen.
object `ComposableSingletons$ChatSettingsScreenKt` {
    /**
     * Each lambda is a val in an object, so one instance is created and reused on every
     * recomposition rather than rebuilt.
     */
    internal val `lambda$1890624602`: @Composable () -> Unit = {
        Text("Kick channel slug")
    }
    internal val `lambda$_925056637`: @Composable () -> Unit = {
        Text("Twitch channel name")
    }
    /**
     * The RowScope receiver fits content slots laid out in a Row, such as Button content; the
     * plain () -> Unit entries fit label slots.
     */
    internal val `lambda$_628121185`: @Composable RowScope.() -> Unit = {
        Text("Disconnect Twitch")
    }
    internal val `lambda$_776789729`: @Composable RowScope.() -> Unit = {
        Text("Open twitch.tv/activate")
    }
    internal val `lambda$_931673358`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda$_179494845`: @Composable RowScope.() -> Unit = {
        Text("Connect Twitch to see detailed stream info")
    }
    /**
     * This is a separate instance with the same text as the one above, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda$_101373756`: @Composable RowScope.() -> Unit = {
        Text("Connect Twitch to see detailed stream info")
    }
    /**
     * This is plain Text, so the address is shown but not clickable.
     */
    internal val `lambda$363851415`: @Composable RowScope.() -> Unit = {
        Text("Get your API URL \u2192 rumble.com/account/livestream-api")
    }
    internal val `lambda$872393826`: @Composable () -> Unit = {
        Text("Rumble API URL")
    }
    internal val `lambda$724725888`: @Composable RowScope.() -> Unit = {
        Text("Get an API key \u2192 console.cloud.google.com")
    }
    internal val `lambda$_1625123007`: @Composable () -> Unit = {
        Text("YouTube API key")
    }
    internal val `lambda$172327456`: @Composable () -> Unit = {
        Text("Live video URL")
    }
    internal val `lambda$1969777919`: @Composable () -> Unit = {
        Text("Channel handle (e.g. @somechannel)")
    }
    internal val `lambda$1710259059`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
    internal val `lambda$123499616`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
