/*
 * Checks the pure web-source rules. These are WebSourceCodec parsing, encoding and list limits,
 * the URL policy, and the renderer-crash retry policy driven by an injected clock. No Android
 * runtime is involved; each test works on plain values.
 */
package com.meldenor.stream.core.websource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSourceTest {

    /**
     * Builds an enabled, audio-only source with an https URL unless told otherwise.
     */
    private fun src(id: String, url: String = "https://example.com/$id", mode: WebSourceMode = WebSourceMode.AUDIO_ONLY) =
        WebSource(id = id, name = id, url = url, enabled = true, mode = mode)

    @Test
    fun parseDropsBadEntriesSanitizesAndRoundTrips() {
        // Of five entries, a blank id, public cleartext http and a repeated id "a" are dropped.
        // The first "a" and the LAN http "c" survive.
        val json = """[
            {"id":"a","url":"https://a.example","mode":"VISUAL","widthPx":5000,"xFrac":0.9,"corner":"BOTTOM_RIGHT"},
            {"id":"","url":"https://blank.example"},
            {"id":"b","url":"http://example.com/cleartext"},
            {"id":"a","url":"https://dup.example"},
            {"id":"c","url":"http://192.168.1.5:8080/x","mode":"nonsense"}
        ]"""
        val parsed = WebSourceCodec.parse(json)
        assertEquals(listOf("a", "c"), parsed.map { it.id })
        val a = parsed[0]
        // Width 5000 comes back as CANVAS_W and xFrac 0.9 as 0.
        assertEquals(WebSourceCodec.CANVAS_W, a.widthPx)
        assertEquals(0f, a.xFrac)
        assertEquals(OverlayCorner.BOTTOM_RIGHT, a.corner)
        assertTrue(a.corner!!.isRight() && a.corner!!.isBottom())
        // An unknown mode string falls back to AUDIO_ONLY.
        assertEquals(WebSourceMode.AUDIO_ONLY, parsed[1].mode)
        assertEquals(parsed, WebSourceCodec.parse(WebSourceCodec.encode(parsed)))
        // Unparseable JSON yields an empty list rather than an exception.
        assertEquals(emptyList<WebSource>(), WebSourceCodec.parse("not json"))
    }

    @Test
    fun capsSkipExtraVisualSourcesAndRefuseOverflow() {
        val visual = (1..5).map { src("v$it", mode = WebSourceMode.VISUAL) }
        val capped = WebSourceCodec.capped(visual + src("h"))
        // The cap keeps four visual sources, skips v5 and still keeps the audio source after it.
        assertEquals(listOf("v1", "v2", "v3", "v4", "h"), capped.map { it.id })
        // Adding a fifth visual source is refused with null.
        assertNull(WebSourceCodec.upsertInto(capped, src("v5", mode = WebSourceMode.VISUAL)))
        val full = (1..WebSourceCodec.MAX_WEB_SOURCES).map { src("s$it") }
        assertNull(WebSourceCodec.upsertInto(full, src("one-more")))
        // Replacing an existing id keeps the size, so a full list can still be edited.
        assertEquals(full.size, WebSourceCodec.upsertInto(full, src("s1").copy(name = "renamed"))!!.size)
        // A patch that makes the URL disallowed is refused.
        assertNull(WebSourceCodec.patchById(full, "s2") { it.copy(url = "ftp://x") })
        assertEquals(setOf(WebSourceCapability.AUDIO), src("h").capabilities)
        assertEquals(setOf(WebSourceCapability.VISUAL), src("v", mode = WebSourceMode.VISUAL).capabilities)
    }

    @Test
    fun urlPolicyAllowsHttpsAndLocalCleartextOnly() {
        // Cleartext is allowed only for loopback, the 10 and 172.16–172.31 ranges, IPv6 loopback,
        // fd unique-local addresses and .local names.
        listOf(
            "https://example.com", "http://localhost:3000/a", "http://127.0.0.1/", "http://10.0.0.2",
            "http://172.16.4.4", "http://[::1]:8080/", "http://[fd12::1]/", "http://printer.local/",
        ).forEach { assertTrue(it, isAllowedWebSourceUrl(it)) }
        listOf(
            "", "http://example.com", "http://172.32.0.1", "http://10.0.0.256", "http://127.0.0.1@evil.com/",
            "ftp://localhost/", "https:opaque", "javascript:alert(1)", "http://[2001:db8::1]/",
        ).forEach { assertFalse(it, isAllowedWebSourceUrl(it)) }
    }

    @Test
    fun recreatePolicyBacksOffThenGivesUpAndForgets() {
        // Mutable clock read by the policy through the lambda.
        var now = 0L
        val policy = WebSourceRecreatePolicy({ now })
        val delays = (1..4).map { (policy.onRendererGone("x") as RecreateDecision.Retry).delayMs }
        // The delay doubles from 1 s for four failures, and the fifth failure gives up.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L), delays)
        assertEquals(RecreateDecision.GiveUp, policy.onRendererGone("x"))
        policy.forget("x")
        assertEquals(0, policy.failureCount("x"))
        policy.onRendererGone("y")
        now += 61_000L
        // After 61 s the earlier failure of "y" no longer counts, so the delay starts again at 1
        // 000 ms.
        assertEquals(RecreateDecision.Retry(1_000L), policy.onRendererGone("y"))
    }
}
