package com.meldenor.stream.core.websource

import java.net.URI

data class WebSource(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean,

    val mode: WebSourceMode = WebSourceMode.AUDIO_ONLY,
    val xFrac: Float = WebSourceCodec.DEFAULT_X,
    val yFrac: Float = WebSourceCodec.DEFAULT_Y,
    val widthPx: Int = WebSourceCodec.DEFAULT_W,
    val heightPx: Int = WebSourceCodec.DEFAULT_H,
    val zOrder: Int = 0,
    val customCss: String = "",
    val audioMuted: Boolean = false,
    val corner: OverlayCorner? = null,
    val marginHpx: Int = WebSourceCodec.DEFAULT_MARGIN,
    val marginVpx: Int = WebSourceCodec.DEFAULT_MARGIN,
) {
    /** Visual sources play their audio in the visual host, so only audio-only sources are AUDIO. */
    val capabilities: Set<WebSourceCapability>
        get() = if (mode.isVisual()) setOf(WebSourceCapability.VISUAL) else setOf(WebSourceCapability.AUDIO)
}

/** How a source is shown: audio-only pages play hidden; visual pages draw on the overlay canvas. */
enum class WebSourceMode {
    AUDIO_ONLY, VISUAL;

    fun isVisual(): Boolean = this != AUDIO_ONLY

    companion object {
        /** Unknown or missing names read as [AUDIO_ONLY]. */
        fun fromStorage(name: String): WebSourceMode = entries.firstOrNull { it.name == name } ?: AUDIO_ONLY
    }
}

/** Canvas corner a tile is anchored to; null on a source means free x/y placement. */
enum class OverlayCorner {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

    fun isRight(): Boolean = this == TOP_RIGHT || this == BOTTOM_RIGHT
    fun isBottom(): Boolean = this == BOTTOM_LEFT || this == BOTTOM_RIGHT

    companion object {
        fun fromStorage(name: String): OverlayCorner? = entries.firstOrNull { it.name == name }
    }
}

enum class WebSourceCapability { AUDIO, VISUAL }

/** Host part of a URI authority: userinfo dropped, IPv6 brackets or port stripped, lowercased. */
private fun hostOf(authority: String): String {
    // The last '@' ends any userinfo, so an '@' inside it cannot pose as the host.
    val noUser = authority.substringAfterLast('@')
    // Bracketed IPv6 is handled first because its colons would break the port split, for example
    // "[::1]:8080" becomes "::1".
    return (if (noUser.startsWith("[")) noUser.substringAfter('[').substringBefore(']')
    else noUser.substringBefore(':')).lowercase()
}

/** Loopback, private-range and link-local hosts. */
private fun isLocalOnlyHost(host: String): Boolean {
    if (host.isEmpty()) return false
    if (host == "localhost" || host.endsWith(".local") || host.endsWith(".localhost")) return true
    val h = host.substringBefore('%')                                      // strip scope id
    if (':' in h) {                                                        // IPv6
        if (h == "::1") return true
        // fe80::/10 covers every address starting fe8, fe9, fea or feb.
        if (h.startsWith("fe8") || h.startsWith("fe9") || h.startsWith("fea") || h.startsWith("feb")) return true // link-local fe80::/10
        val seg = h.substringBefore(':')                                   // fc00::/7 unique-local = fc** or fd**
        return seg.length >= 2 && seg[0] == 'f' && seg[1] in "cd"
    }
    val labels = host.split(".")
    if (labels.size != 4) return false                                     // public DNS name → denied
    // This return exits isLocalOnlyHost itself, because map is inline, so any non-numeric label
    // denies the host.
    val parts = labels.map { it.toIntOrNull() ?: return false }
    if (parts.any { it !in 0..255 }) return false
    // The ranges are 127/8, 10/8, 192.168/16, 172.16/12 and 169.254/16.
    return parts[0] == 127 ||
        parts[0] == 10 ||
        (parts[0] == 192 && parts[1] == 168) ||
        (parts[0] == 172 && parts[1] in 16..31) ||
        (parts[0] == 169 && parts[1] == 254)
}

/** `https` always allowed; cleartext `http` only to a local host.
 * A parse failure or a missing authority is rejected. */
fun isAllowedWebSourceUrl(raw: String): Boolean {
    val s = raw.trim()
    if (s.isEmpty()) return false
    val u = runCatching { URI(s) }.getOrNull() ?: return false
    // An opaque URI such as "https:foo" has a null authority.
    if (u.authority.isNullOrBlank()) return false                          // no host between scheme and path
    return when {
        u.scheme.equals("https", ignoreCase = true) -> true
        u.scheme.equals("http", ignoreCase = true) -> isLocalOnlyHost(hostOf(u.authority))
        else -> false
    }
}
