/*
 * Returns a DataStore edit that writes the slug and clears three dependent cached keys whenever
 * the stored slug changes.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun kickSlugEdit(normalized: String): suspend (MutablePreferences) -> Unit = { prefs ->
    val old = prefs[AppSettingsStore.KEY_KICK_SLUG]
    prefs[AppSettingsStore.KEY_KICK_SLUG] = normalized
    // A different channel invalidates the cached chatroom and badge data.
    if (old != normalized) {
        // A missing old value also counts as different, so the first save clears them too.
        prefs.remove(AppSettingsStore.KEY_KICK_CHATROOM)
        prefs.remove(AppSettingsStore.KEY_KICK_CHATROOM_CONFIRMED)
        prefs.remove(AppSettingsStore.KEY_KICK_SUBSCRIBER_BADGE_TIERS)
    }
}
