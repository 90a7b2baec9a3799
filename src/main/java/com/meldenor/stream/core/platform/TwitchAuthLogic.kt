package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/** Client id used for the Twitch device-code grant. */
const val TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

private const val DEFAULT_REFRESH_LEAD_MS = 5L * 60_000L
private const val REFRESH_LEAD_FRACTION = 0.10
private const val MIN_REFRESH_LEAD_MS = 60_000L

/**
 * Whether stored tokens should be refreshed before start.
 *
 * Lead scales with the token lifetime so the near-expiry window is
 * proportional instead of a fixed slice of one TTL, and short-lived tokens can't start
 * already needing refresh. [issuedAtMs] is the epoch-millis the TTL was granted; when it's
 * unknown (0) this falls back to a fixed lead. [nowMs] is injected so it's
 * testable against a fake clock.
 */
fun shouldRefresh(expiryMs: Long, nowMs: Long, issuedAtMs: Long = 0L): Boolean {
    // Past expiry always refreshes, whatever the lead.
    if (nowMs >= expiryMs) return true
    // Lead is 10% of the granted lifetime, at least one minute. A 4 h token (14,400,000 ms) gets
    // 1,440,000 ms (24 min). A 5 min token gets 30 s, which is raised to 60 s.
    val lead = if (issuedAtMs > 0L) {
        (((expiryMs - issuedAtMs) * REFRESH_LEAD_FRACTION).toLong()).coerceAtLeast(MIN_REFRESH_LEAD_MS)
    } else {
        DEFAULT_REFRESH_LEAD_MS
    }
    return nowMs >= expiryMs - lead
}

private const val DEFAULT_POLL_INTERVAL_SEC = 5
private const val DEFAULT_DEVICE_EXPIRES_SEC = 1800

/** Parse a device-code response. Null = malformed (missing device_code/user_code/verification uri). */
fun parseDeviceCodeResponse(body: String): DeviceCodeResponse? = runCatching {
    val o = JSONObject(body)
    // runCatching is inline, so these `return null`s exit parseDeviceCodeResponse itself, not just
    // the lambda.
    val deviceCode = o.optString("device_code").ifBlank { return null }
    val userCode = o.optString("user_code").ifBlank { return null }
    // Accept either verification uri field, preferring verification_uri_complete.
    val uri = o.optString("verification_uri_complete").ifBlank {
        o.optString("verification_uri").ifBlank { return null }
    }
    // Absent interval or expires_in take the 5 s / 1800 s defaults. Zero or negative values are
    // raised to 1, so callers never see a non-positive poll interval or lifetime.
    DeviceCodeResponse(
        deviceCode = deviceCode,
        userCode = userCode,
        verificationUri = uri,
        intervalSec = o.optInt("interval", DEFAULT_POLL_INTERVAL_SEC).coerceAtLeast(1),
        expiresInSec = o.optInt("expires_in", DEFAULT_DEVICE_EXPIRES_SEC).coerceAtLeast(1),
    )
}.getOrNull()

/** Interpret an HTTP/JSON token-grant response. [nowMs] epoch-millis (injected for testability). */
fun parseTokenResponse(
    httpSuccessful: Boolean,
    httpCode: Int,
    body: String,
    nowMs: Long,
): TokenGrantResult {
    // A non-JSON body becomes null instead of throwing, so the classification below still runs on
    // the HTTP code alone.
    val o = runCatching { JSONObject(body) }.getOrNull()
    // A 2xx with a parseable body must carry a complete grant.
    if (httpSuccessful && o != null) {
        val accessToken = o.optString("access_token").takeIf { it.isNotBlank() }
        val refreshToken = o.optString("refresh_token").takeIf { it.isNotBlank() }
        val expiresIn = o.optLong("expires_in", 0L)
        // A 2xx grant without a refresh token or a positive lifetime is rejected and flagged
        // transient.
        return if (accessToken != null && refreshToken != null && expiresIn > 0L) {
            TokenGrantResult.Success(
                TwitchTokens(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAtEpochMs = nowMs + expiresIn * 1000L,
                ),
            )
        } else {
            TokenGrantResult.Failure("Malformed token response", isTransient = true)
        }
    }
    // Non-2xx and unparseable bodies land here. message wins over error, and the text is
    // lowercased so matching ignores case.
    val msg = (o?.optString("message").orEmpty()).ifBlank { o?.optString("error").orEmpty() }.lowercase()
    // Branches are checked in order and the first match wins. A 429 means SlowDown even with an
    // empty body.
    return when {
        msg.contains("authorization_pending") || msg.contains("authorization pending") ->
            TokenGrantResult.AuthorizationPending
        msg.contains("slow_down") || msg.contains("slow down") || httpCode == 429 ->
            TokenGrantResult.SlowDown
        msg.contains("expired") ->
            TokenGrantResult.Failure("Code expired — reconnect to try again")
        msg.contains("denied") || msg.contains("access_denied") ->
            TokenGrantResult.Failure("Authorization denied")
        else ->
            TokenGrantResult.Failure(
                message = msg.ifBlank { "Sign-in failed (HTTP $httpCode)" },
                isTransient = httpCode in 500..599,
            )
    }
}

/** Parse a Helix stream-status body. Null = unrecognised (keep last status). */
fun parseHelixStreamStatus(body: String): ChannelStatus? = runCatching {
    // A missing data array means unrecognised (null), while an empty array means the channel is
    // not streaming.
    val data = JSONObject(body).optJSONArray("data") ?: return null
    if (data.length() == 0) return ChannelStatus.Offline()
    val stream = data.optJSONObject(0) ?: return ChannelStatus.Offline()
    val startMs = parseChannelStartMs(stream.optString("started_at").ifBlank { null })
    // viewer_count present ⇒ Live with the count; omitted or null ⇒ Live without a count.
    if (stream.has("viewer_count") && !stream.isNull("viewer_count")) {
        // A non-numeric count reads as 0.
        ChannelStatus.Live(stream.optInt("viewer_count", 0), startMs)
    } else {
        ChannelStatus.Live(null, startMs)
    }
}.getOrNull()
