/*
 * Tests TwitchAuth's device-code sign-in and token refresh, and TwitchHelix's stream lookup,
 * against a MockWebServer. TwitchAuth is built from an OkHttp form-post client, an in-memory token
 * store, the server's /oauth2 base, a coroutine scope and a clock. runTest's virtual time makes
 * the polling delays exact, so the elapsed time itself can be asserted. takeForm removes the next
 * recorded request, checks its path and returns its form body.
 */
package com.meldenor.stream.twitch

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import com.meldenor.stream.core.platform.TWITCH_CLIENT_ID
import com.meldenor.stream.core.platform.TwitchTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwitchAuthTest {
    private val server = MockWebServer()

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.close()

    /**
     * Tokens live in a plain field that tests read and overwrite directly to set up each case.
     */
    private class MemoryTokenStore(var tokens: TwitchTokens? = null) : TwitchTokenStore {
        override suspend fun currentTwitchTokens() = tokens
        override suspend fun setTwitchTokens(tokens: TwitchTokens) { this.tokens = tokens }
        override suspend fun clearTwitchTokens() { tokens = null }
    }

    private fun base(path: String) = server.url(path).toString()

    /**
     * The clock defaults to wall time; the refresh test pins it to a fixed value.
     */
    private fun auth(store: TwitchTokenStore, scope: CoroutineScope, clock: () -> Long = System::currentTimeMillis) =
        TwitchAuth(OkHttpFormPostClient(OkHttpClient()), store, base("/oauth2"), scope, clock)

    private fun takeForm(path: String): String {
        val request = server.takeRequest()
        assertEquals(path, request.url.encodedPath)
        // Only POSTs with a form body are taken here, so the body is expected to be present.
        return request.body!!.utf8()
    }

    @Test
    fun deviceCodeFlowPollsThroughPendingAndSlowDownToAToken() = runTest {
        val store = MemoryTokenStore()
        val auth = auth(store, backgroundScope)
        server.enqueue(MockResponse(body = """{"device_code":"dev","user_code":"ABCD-EFGH","verification_uri":"https://www.twitch.tv/activate","interval":5,"expires_in":1800}"""))
        server.enqueue(MockResponse(code = 400, body = """{"status":400,"message":"authorization_pending"}"""))
        server.enqueue(MockResponse(code = 400, body = """{"status":400,"message":"slow_down"}"""))
        server.enqueue(MockResponse(body = """{"access_token":"at","refresh_token":"rt","expires_in":14400,"token_type":"bearer"}"""))

        // connect runs the flow in backgroundScope. The state goes Disconnected, then AwaitingUser
        // with the user code, then Connected.
        auth.connect()
        val shown = auth.state.first { it !is TwitchAuth.State.Disconnected } as TwitchAuth.State.AwaitingUser
        assertEquals("ABCD-EFGH" to "https://www.twitch.tv/activate", shown.userCode to shown.verificationUri)
        assertEquals(TwitchAuth.State.Connected, auth.state.first { it !is TwitchAuth.State.AwaitingUser })
        assertEquals("at" to "rt", store.tokens!!.accessToken to store.tokens!!.refreshToken)
        // Polls at 5 s and 10 s; slow_down stretches the interval to 10 s, so the token comes at 20 s.
        assertEquals(20_000L, testScheduler.currentTime)

        // The first request asks for a device code. Then come three token polls (pending,
        // slow_down, success), each with the URL-encoded device_code grant type.
        assertTrue(takeForm("/oauth2/device").contains("client_id=$TWITCH_CLIENT_ID"))
        repeat(3) {
            val form = takeForm("/oauth2/token")
            assertTrue(form, form.contains("device_code=dev") && form.contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Adevice_code"))
        }
    }

    @Test
    fun tokenNearExpiryIsRefreshedAndARefusedRefreshSignsOut() = runTest {
        // The clock is fixed. The token has 60 s left, which counts as near expiry, so the first
        // call refreshes it. The new expiry of 14400 s becomes now + 14,400,000 ms.
        val now = 1_000_000_000L
        val store = MemoryTokenStore(TwitchTokens("old", "rt", now + 60_000L))
        val auth = auth(store, backgroundScope) { now }
        server.enqueue(MockResponse(body = """{"access_token":"new","refresh_token":"rt2","expires_in":14400}"""))

        assertEquals("new", auth.accessTokenOrNull())
        assertEquals(TwitchTokens("new", "rt2", now + 14_400_000L), store.tokens)
        val form = takeForm("/oauth2/token")
        assertTrue(form, form.contains("grant_type=refresh_token") && form.contains("refresh_token=rt"))
        // Four hours left: the stored token is used as it is.
        assertEquals("new", auth.accessTokenOrNull())
        // A single request in total shows the second call took the stored token without going to
        // the network.
        assertEquals(1, server.requestCount)

        // This token has 1 s left and a refresh token the server refuses with a 400. The call
        // returns null, the store is cleared and the state becomes Error.
        store.tokens = TwitchTokens("old", "revoked", now + 1_000L)
        server.enqueue(MockResponse(code = 400, body = """{"status":400,"message":"Invalid refresh token"}"""))
        assertNull(auth.accessTokenOrNull())
        assertNull(store.tokens)
        assertTrue(auth.state.value is TwitchAuth.State.Error)
    }

    @Test
    fun helixReadsLiveAndOfflineAndRefreshesAfterA401() = runTest {
        // The token is valid for another hour, so reads use it without refreshing.
        val store = MemoryTokenStore(TwitchTokens("tok", "rt", System.currentTimeMillis() + 3_600_000L))
        val helix = TwitchHelix(OkHttpGetClient(OkHttpClient()), auth(store, backgroundScope), base("/helix"))
        // The first reply is live with 42 viewers, and the second, with empty data, reads as
        // Offline.
        server.enqueue(MockResponse(body = """{"data":[{"user_login":"somechannel","viewer_count":42,"started_at":"2026-01-01T10:00:00Z"}]}"""))
        server.enqueue(MockResponse(body = """{"data":[]}"""))

        assertEquals(ChannelStatus.Live(42, parseChannelStartMs("2026-01-01T10:00:00Z")), helix.getStream("somechannel"))
        val request = server.takeRequest()
        // The channel is looked up by user_login, with the client id and a Bearer token as
        // headers.
        assertEquals("/helix/streams?user_login=somechannel", request.target)
        assertEquals(TWITCH_CLIENT_ID to "Bearer tok", request.headers["Client-Id"] to request.headers["Authorization"])
        assertEquals(ChannelStatus.Offline(), helix.getStream("somechannel"))
        server.takeRequest()

        // A rejected token leaves the status unknown and is refreshed before the next read.
        server.enqueue(MockResponse(code = 401, body = """{"status":401,"message":"Invalid OAuth token"}"""))
        server.enqueue(MockResponse(body = """{"access_token":"new","refresh_token":"rt2","expires_in":14400}"""))
        server.enqueue(MockResponse(body = """{"data":[]}"""))
        // The 401 yields null. The next call refreshes first, then reads with the new token.
        assertNull(helix.getStream("somechannel"))
        assertEquals(ChannelStatus.Offline(), helix.getStream("somechannel"))
        // The requests come in order: the rejected read, the refresh form, then the read carrying
        // "Bearer new".
        server.takeRequest()
        takeForm("/oauth2/token")
        assertEquals("Bearer new", server.takeRequest().headers["Authorization"])
    }
}
