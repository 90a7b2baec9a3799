package com.meldenor.stream.core.chat

import org.json.JSONObject

// MARK: - Paint model

/**
 * A decoded 7TV paint. Colors are kept as the RGBA-packed ints of the upstream payload.
 */
data class SevenTvPaint(
	val function: String?,              // "LINEAR_GRADIENT" | "RADIAL_GRADIENT" | "URL" | …
	val angle: Double = 0.0,
	val repeat: Boolean = false,
	val shape: String? = null,          // "circle" | "ellipse"
	val color: Int? = null,             // packed RGBA, optional tint under the image
	val imageUrl: String? = null,
	val stops: List<SevenTvPaintStop> = emptyList(),
	val shadows: List<SevenTvPaintShadow> = emptyList()
)

// MARK: - Event API decoding (pure)

/** 7TV Event API endpoint. */
const val SEVENTV_EVENTAPI_URL = "wss://events.7tv.io/v3"

/**
 * Decode a 7TV `cosmetic.create` paint object into a [SevenTvPaint]. Colors are taken as
 * sent (RGBA packed). Tolerates missing fields.
 */
fun parseSevenTvPaint(data: JSONObject): SevenTvPaint {
	val stops = mutableListOf<SevenTvPaintStop>()
	val stopsArr = data.optJSONArray("stops")
	if (stopsArr != null) {
		for (i in 0 until stopsArr.length()) {
			// Entries that are not objects are skipped rather than failing the whole paint.
			val s = stopsArr.optJSONObject(i) ?: continue
			// Colors are read as Long and then truncated so values above Int.MAX_VALUE keep their
			// 32 bits. For example, 4278190335 (0xFF0000FF) becomes -16776961.
			stops += SevenTvPaintStop(
				at = s.optDouble("at", 0.0),
				color = s.optLong("color", 0L).toInt()
			)
		}
	}
	val shadows = mutableListOf<SevenTvPaintShadow>()
	val shadowsArr = data.optJSONArray("shadows")
	if (shadowsArr != null) {
		for (i in 0 until shadowsArr.length()) {
			val s = shadowsArr.optJSONObject(i) ?: continue
			shadows += SevenTvPaintShadow(
				xOffset = s.optDouble("x_offset", 0.0),
				yOffset = s.optDouble("y_offset", 0.0),
				radius = s.optDouble("radius", 0.0),
				color = s.optLong("color", 0L).toInt()
			)
		}
	}
	return SevenTvPaint(
		function = data.optString("function", "").ifEmpty { null },
		angle = data.optDouble("angle", 0.0),
		repeat = data.optBoolean("repeat", false),
		shape = data.optString("shape", "").ifEmpty { null },
		color = if (data.has("color") && !data.isNull("color"))
			data.optLong("color", 0L).toInt() else null,
		imageUrl = data.optString("image_url", "").ifEmpty { null },
		stops = stops,
		shadows = shadows
	)
}

/**
 * Fold one dispatch into the cosmetic-id → paint map. Only `PAINT` cosmetics are tracked;
 * `cosmetic.create` stores the parsed paint and `cosmetic.delete` removes it.
 */
fun applySevenTvCosmeticDispatch(
	cosmetics: MutableMap<String, SevenTvPaint>,
	type: String,
	body: JSONObject?
) {
	val obj = body?.optJSONObject("object") ?: return
	val id = obj.optString("id", "")
	if (id.isEmpty()) return
	if (obj.optString("kind", "") != "PAINT") return
	when (type) {
		"cosmetic.create" -> cosmetics[id] = parseSevenTvPaint(obj.optJSONObject("data") ?: JSONObject())
		"cosmetic.delete" -> cosmetics.remove(id)
	}
}

/**
 * The username an entitlement's user is matched on: the username of the first connection on
 * [platform], falling back to the primary `username` if that is absent or empty.
 */
fun sevenTvEntitlementUsername(user: JSONObject?, platform: String): String? {
	if (user == null) return null
	var name: String? = null
	val conns = user.optJSONArray("connections")
	if (conns != null) {
		for (i in 0 until conns.length()) {
			val c = conns.optJSONObject(i) ?: continue
			// Only the first connection on the platform counts. If its username is empty, the
			// primary username is used, not a later connection.
			if (c.optString("platform", "") == platform) {
				name = c.optString("username", "").ifEmpty { null }
				break
			}
		}
	}
	return name ?: user.optString("username", "").ifEmpty { null }
}

/**
 * Fold one entitlement dispatch into the username → paint-ids map. Only `PAINT` entitlements
 * are tracked; create attaches the paint id, delete removes it.
 */
fun applySevenTvEntitlementDispatch(
	userCosmetics: MutableMap<String, MutableList<String>>,
	type: String,
	body: JSONObject?,
	platform: String
) {
	val obj = body?.optJSONObject("object") ?: return
	if (obj.optString("kind", "") != "PAINT") return
	val username = sevenTvEntitlementUsername(obj.optJSONObject("user"), platform) ?: return
	// Keys are lowercased here, and sevenTvActivePaint lowercases its lookup the same way, so both
	// must stay in step.
	val user = username.lowercase()
	val paintId = obj.optString("ref_id", "")
	when (type) {
		"entitlement.create" -> {
			val ids = userCosmetics.getOrPut(user) { mutableListOf() }
			// Create never adds a duplicate, so the single remove on delete clears the id fully.
			if (!ids.contains(paintId)) ids.add(paintId)
		}
		"entitlement.delete" -> {
			val ids = userCosmetics[user] ?: return
			ids.remove(paintId)
			// Empty lists are dropped, so the map never holds a user with no paint ids.
			if (ids.isEmpty()) userCosmetics.remove(user)
		}
	}
}

/** The paint currently in effect for [username] (lowercased user → ordered paint ids). */
fun sevenTvActivePaint(
	cosmetics: Map<String, SevenTvPaint>,
	userCosmetics: Map<String, List<String>>,
	username: String?
): SevenTvPaint? {
	val ids = userCosmetics[(username ?: "").lowercase()] ?: return null
	// The first id whose paint is already known wins. Ids whose cosmetic has not arrived yet are
	// skipped.
	for (id in ids) {
		cosmetics[id]?.let { return it }
	}
	return null
}

// MARK: - Render-mode mapping (pure)

/**
 * Map a decoded [SevenTvPaint] to the [SevenTvPaintStyle] the renderer draws, or null when the
 * paint's `function` is unrecognized or its parameters are unusable (e.g. a gradient with no
 * stops, or an image paint without a URL).
 */
fun buildSevenTvPaintStyle(paint: SevenTvPaint?): SevenTvPaintStyle? {
	if (paint == null) return null
	val tint = paint.color?.let { sevenTvColorFromInt(it) }
	return when (paint.function) {
		"RADIAL_GRADIENT" -> {
			if (paint.stops.isEmpty()) null else SevenTvPaintStyle.Gradient(
				radial = true,
				repeat = paint.repeat,
				angleDeg = 0.0,
				shape = if (paint.shape == "ellipse") SevenTvRadialShape.ELLIPSE
				else SevenTvRadialShape.CIRCLE,
				stops = paint.stops,
				fallbackColorArgb = tint,
				shadows = paint.shadows
			)
		}
		"LINEAR_GRADIENT" -> {
			if (paint.stops.isEmpty()) null else SevenTvPaintStyle.Gradient(
				radial = false,
				repeat = paint.repeat,
				angleDeg = paint.angle,
				shape = SevenTvRadialShape.CIRCLE,
				stops = paint.stops,
				fallbackColorArgb = tint,
				shadows = paint.shadows
			)
		}
		"URL" -> paint.imageUrl?.let {
			SevenTvPaintStyle.Image(url = it, fallbackColorArgb = tint, shadows = paint.shadows)
		}
		else -> null // unsupported function → caller falls back
	}
}

/** Unpack 7TV's RGBA-packed int into an ARGB-packed `Int`. */
fun sevenTvColorFromInt(packed: Int): Int {
	// Worked example: RGBA 0xFF000080 gives r=0xFF, g=0, b=0, a=0x80, so the result is ARGB
	// 0x80FF0000. ushr keeps the sign bit from leaking into r.
	val r = (packed ushr 24) and 0xFF
	val g = (packed ushr 16) and 0xFF
	val b = (packed ushr 8) and 0xFF
	val a = packed and 0xFF
	return (a shl 24) or (r shl 16) or (g shl 8) or b
}
