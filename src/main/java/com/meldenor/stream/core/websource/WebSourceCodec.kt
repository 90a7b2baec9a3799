package com.meldenor.stream.core.websource

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire format for the multi-instance web-source library. Older blobs lack the
 * newer keys and decode with defaults; entries with a missing/blank id or a
 * rejected URL are dropped.
 */
object WebSourceCodec {

    /** Overlay matrix cap: at most 4 visual sources active at once. */
    const val MAX_VISUAL_WEB_SOURCES = 4

    /** Total library cap (visual + hidden). */
    const val MAX_WEB_SOURCES = 12

    /** Reference canvas the overlay engine composes into. */
    const val CANVAS_W = 1920
    const val CANVAS_H = 1080
    /**
     * 480x270 is a quarter of the canvas on each axis, so the default fraction (1 - 0.25) / 2 =
     * 0.375 centres the tile.
     */
    const val DEFAULT_W = 480
    const val DEFAULT_H = 270
    const val DEFAULT_X = 0.375f
    const val DEFAULT_Y = 0.375f
    const val DEFAULT_MARGIN = 24

    /** Minimum rendered size of a tile. */
    const val MIN_SIZE = 16

    /**
     * A null corner is written as an empty string, so the key is always present.
     */
    fun encode(list: List<WebSource>): String = JSONArray().apply {
        list.forEach { s ->
            put(
                JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("url", s.url)
                    .put("enabled", s.enabled)
                    .put("mode", s.mode.name)
                    .put("xFrac", s.xFrac.toDouble())
                    .put("yFrac", s.yFrac.toDouble())
                    .put("widthPx", s.widthPx)
                    .put("heightPx", s.heightPx)
                    .put("zOrder", s.zOrder)
                    .put("customCss", s.customCss)
                    .put("audioMuted", s.audioMuted)
                    .put("corner", s.corner?.name ?: "")
                    .put("marginHpx", s.marginHpx)
                    .put("marginVpx", s.marginVpx)
            )
        }
    }.toString()

    /** Parse + sanitize a stored blob back into the in-memory model. Never throws. */
    fun parse(json: String): List<WebSource> = runCatching {
        val arr = JSONArray(json)
        // distinctBy keeps the first entry per id, and the caps then count only the survivors, in
        // stored order.
        capped((0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // optString yields an empty string for a missing key, so a missing id is dropped the
            // same way as a blank one.
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val url = o.optString("url").trim()
            if (!isAllowedWebSourceUrl(url)) return@mapNotNull null
            sanitize(
                WebSource(
                    id = id,
                    name = o.optString("name", ""),
                    url = url,
                    enabled = o.optBoolean("enabled", true),
                    mode = WebSourceMode.fromStorage(o.optString("mode")),
                    xFrac = o.optDouble("xFrac", DEFAULT_X.toDouble()).toFloat(),
                    yFrac = o.optDouble("yFrac", DEFAULT_Y.toDouble()).toFloat(),
                    widthPx = o.optInt("widthPx", DEFAULT_W),
                    heightPx = o.optInt("heightPx", DEFAULT_H),
                    zOrder = o.optInt("zOrder", 0),
                    customCss = o.optString("customCss", ""),
                    audioMuted = o.optBoolean("audioMuted", false),
                    corner = OverlayCorner.fromStorage(o.optString("corner")),
                    marginHpx = o.optInt("marginHpx", DEFAULT_MARGIN),
                    marginVpx = o.optInt("marginVpx", DEFAULT_MARGIN),
                )
            )
        }.distinctBy { it.id })
    }.getOrDefault(emptyList())

    /** Clamp a source's geometry so it always lives fully inside the canvas. */
    fun sanitize(source: WebSource): WebSource {
        // Size is clamped first because the allowed x/y and margin ranges depend on it.
        val w = source.widthPx.coerceIn(MIN_SIZE, CANVAS_W)
        val h = source.heightPx.coerceIn(MIN_SIZE, CANVAS_H)
        // A non-finite fraction falls back to the default before clamping.
        val x = if (source.xFrac.isFinite()) source.xFrac else DEFAULT_X
        val y = if (source.yFrac.isFinite()) source.yFrac else DEFAULT_Y
        // Example: w = 480 gives xFrac at most 1 - 480/1920 = 0.75 and marginHpx at most 1440, so
        // the right edge never passes 1920.
        return source.copy(
            widthPx = w, heightPx = h,
            xFrac = x.coerceIn(0f, 1f - w / CANVAS_W.toFloat()),
            yFrac = y.coerceIn(0f, 1f - h / CANVAS_H.toFloat()),
            marginHpx = source.marginHpx.coerceIn(0, CANVAS_W - w),
            marginVpx = source.marginVpx.coerceIn(0, CANVAS_H - h),
        )
    }

    /**
     * The placement x/y fraction the compositor uses for [source].
     * Corner anchoring resolves the margin into a fraction given the tile size.
     */
    fun resolvedXFrac(source: WebSource): Float = source.corner?.let { c ->
        val px = if (c.isRight()) CANVAS_W - source.widthPx - source.marginHpx else source.marginHpx
        // Example: right corner, width 480, margin 24 gives px = 1920 - 480 - 24 = 1416, about
        // 0.7375. A sanitized margin keeps px inside 0..CANVAS_W - width.
        px / CANVAS_W.toFloat()
    } ?: source.xFrac

    fun resolvedYFrac(source: WebSource): Float = source.corner?.let { c ->
        val py = if (c.isBottom()) CANVAS_H - source.heightPx - source.marginVpx else source.marginVpx
        py / CANVAS_H.toFloat()
    } ?: source.yFrac

    /**
     * Add/replace [source] (matched by id) in [current]. Returns the new list,
     * or null when it would exceed the visual-source or total cap.
     */
    fun upsertInto(current: List<WebSource>, source: WebSource): List<WebSource>? {
        val replaced = current.any { it.id == source.id }
        // A replaced entry keeps its position, and a new id is appended at the end.
        val next = if (replaced) current.map { if (it.id == source.id) source else it }
        else current + source
        // A replacement can still be refused if it switches a hidden source to a visual mode while
        // four are already visual.
        if (next.size > MAX_WEB_SOURCES) return null
        if (visualCount(next) > MAX_VISUAL_WEB_SOURCES) return null
        return next
    }

    /** Keep at most the total and visual caps of entries, preserving order. */
    fun capped(list: List<WebSource>): List<WebSource> {
        val out = ArrayList<WebSource>(minOf(list.size, MAX_WEB_SOURCES))
        var visual = 0
        for (s in list) {
            // Hitting the total cap ends the scan, but an extra visual entry is only skipped, so
            // later hidden entries can still fit.
            if (out.size >= MAX_WEB_SOURCES) break
            if (s.mode.isVisual()) {
                if (visual >= MAX_VISUAL_WEB_SOURCES) continue
                visual++
            }
            out += s
        }
        return out
    }

    /** Count of sources that actually draw onto the overlay canvas. */
    fun visualCount(list: List<WebSource>): Int = list.count { it.mode.isVisual() }

    /** Parses a typed integer, or null when it is not a number inside [range]. */
    fun parseTypedValue(text: String, range: IntRange): Int? =
        text.trim().toIntOrNull()?.takeIf { it in range }

    /** Apply [patch] to the source with [id], then re-run the same sanitize/cap rules. */
    fun patchById(current: List<WebSource>, id: String, patch: (WebSource) -> WebSource): List<WebSource>? {
        val existing = current.firstOrNull { it.id == id } ?: return null
        // Sanitizing runs before the URL and cap checks. Null means the id is absent, the URL is
        // rejected, or a cap would be exceeded.
        val patched = sanitize(patch(existing))
        if (!isAllowedWebSourceUrl(patched.url)) return null
        return upsertInto(current, patched)
    }

}
