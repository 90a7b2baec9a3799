/*
 * Toggles one web source's enabled flag by decoding the stored list, copying the entry with a
 * matching id, and re-encoding the whole list.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.websource.WebSourceCodec

internal fun MutablePreferences.applyWebSourceEnabled(id: String, enabled: Boolean) {
    val raw = this[AppSettingsStore.KEY_WEB_SOURCES]
    // A missing key parses as an empty list, and an id with no match leaves every entry unchanged.
    val sources = WebSourceCodec.parse(raw ?: "[]")
        .map { if (it.id == id) it.copy(enabled = enabled) else it }
    this[AppSettingsStore.KEY_WEB_SOURCES] =
        WebSourceCodec.encode(sources)
}
