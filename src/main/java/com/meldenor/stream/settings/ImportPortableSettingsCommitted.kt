package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal suspend fun MutablePreferences.importPortableSettingsCommitted(
    obj: JSONObject,
    store: AppSettingsStore,
) {
    // Drop every key owned by the portable registry so an import is an authoritative restore
    // (keys absent from the backup fall back to their app defaults).
    for ((preferenceKeyName, expectedType) in AppSettingsStore.PORTABLE_SETTING_TYPES) {
        store.prefKeyFor(preferenceKeyName, expectedType)?.let { remove(it) }
    }
    // All backup keys are gathered first so key resolution can consider every key present.
    val availableKeys = obj.keys().asSequence().toSet()
    for (objectKey in obj.keys()) {
        val preferenceKeyName =
            AppSettingsStore.resolvePortableImportKey(objectKey, availableKeys) ?: continue
        if (preferenceKeyName in AppSettingsStore.BACKUP_EXCLUDED_KEYS) continue
        val entry = obj.optJSONObject(objectKey) ?: continue
        val expectedType = AppSettingsStore.PORTABLE_SETTING_TYPES[preferenceKeyName]
        // An entry whose type tag differs from the registry's type is skipped, leaving the
        // default.
        if (expectedType != null && expectedType != entry.optString("t")) continue
        store.applyPrefValue(this, preferenceKeyName, entry)
    }
    // A custom LUT is never restored from a backup; the imported ABR bounds are reconciled.
    this[AppSettingsStore.KEY_USE_CUSTOM_LUT] = false
    // Missing bounds start from 800 and 0; reconciled values overwrite both keys.
    val (abrMin, abrMax) = AdaptiveBitratePrefs.reconcile(
        this[AppSettingsStore.KEY_ABR_MIN_KBPS] ?: 800,
        this[AppSettingsStore.KEY_ABR_MAX_KBPS] ?: 0,
    )
    this[AppSettingsStore.KEY_ABR_MIN_KBPS] = abrMin
    this[AppSettingsStore.KEY_ABR_MAX_KBPS] = abrMax
}
