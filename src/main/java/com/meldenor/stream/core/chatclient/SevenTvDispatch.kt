package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.SevenTvPaint
import com.meldenor.stream.core.chat.applySevenTvCosmeticDispatch
import com.meldenor.stream.core.chat.applySevenTvEntitlementDispatch
import com.meldenor.stream.core.chat.sevenTvEntitlementUsername
import org.json.JSONObject

/**
 * Applies one 7TV event-API dispatch to the shared paint maps, returning the lowercased usernames
 * whose resolved paint may have changed.
 *
 *   - `cosmetic.create` / `cosmetic.delete` are applied to [cosmetics]. For PAINT cosmetics, returns
 *     the users whose entry in [userCosmetics] references the cosmetic id.
 *   - `entitlement.create` / `entitlement.delete` are applied to [userCosmetics]. For PAINT
 *     entitlements, returns just the entitled user.
 *   - Any other type returns an empty set.
 */
internal fun applySevenTvDispatch(
    cosmetics: MutableMap<String, SevenTvPaint>,
    userCosmetics: MutableMap<String, MutableList<String>>,
    type: String,
    body: JSONObject?,
    platform: String,
): Set<String> {
    val obj = body?.optJSONObject("object")
    // A missing object or kind defaults to the empty string, so it counts as not PAINT.
    val kindPaint = obj?.optString("kind", "") == "PAINT"
    return when (type) {
        "cosmetic.create", "cosmetic.delete" -> {
            // An empty id counts as absent, so no users are reported.
            val changedCosmeticId = obj?.optString("id", "")?.takeIf { it.isNotEmpty() }
            applySevenTvCosmeticDispatch(cosmetics, type, body)
            if (!kindPaint || changedCosmeticId == null) {
                emptySet()
            } else {
                // A user is affected when their cosmetic id list contains this id. The key set is
                // copied, so later changes to userCosmetics don't alter the result.
                userCosmetics.filterValues { changedCosmeticId in it }.keys.toSet()
            }
        }
        "entitlement.create", "entitlement.delete" -> {
            // The entitlement is applied whatever its kind. Only PAINT entitlements report a
            // changed user.
            applySevenTvEntitlementDispatch(userCosmetics, type, body, platform)
            if (!kindPaint) {
                emptySet()
            } else {
                val entUser = obj?.optJSONObject("user")
                // An unresolved username yields an empty set.
                sevenTvEntitlementUsername(entUser, platform)?.lowercase()
                    ?.let { setOf(it) }
                    ?: emptySet()
            }
        }
        else -> emptySet()
    }
}
