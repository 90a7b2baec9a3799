package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpResponse
import com.meldenor.stream.core.platform.TWITCH_CLIENT_ID
import com.meldenor.stream.core.platform.TokenGrantResult
import com.meldenor.stream.core.platform.parseDeviceCodeResponse
import com.meldenor.stream.core.platform.parseTokenResponse
import com.meldenor.stream.core.platform.shouldRefresh
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

const val TWITCH_OAUTH_BASE_URL = "https://id.twitch.tv/oauth2"

/**
 * Twitch sign-in by the OAuth device-code grant. [connect] asks for a code, shows it in [state]
 * and polls until the user has entered it; the tokens go to the [TwitchTokenStore] and are
 * refreshed in [accessTokenOrNull] before they run out. [disconnect] forgets them.
 */
@Singleton
class TwitchAuth(
    private val http: TwitchAuthHttp,
    private val tokenStore: TwitchTokenStore,
    private val baseUrl: String = TWITCH_OAUTH_BASE_URL,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val clock: () -> Long = System::currentTimeMillis,
) : TwitchAuthGate {
    @Inject constructor(http: TwitchAuthHttp, tokenStore: TwitchTokenStore) : this(http, tokenStore, TWITCH_OAUTH_BASE_URL)

    sealed interface State {
        data object Disconnected : State
        /** The user must enter [userCode] at [verificationUri] before [expiresAtMs]. */
        data class AwaitingUser(val userCode: String, val verificationUri: String, val expiresAtMs: Long) : State
        data object Connected : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    private var connectJob: Job? = null
    private val refreshLock = Mutex()

    /** Set by [onUnauthorized]: the stored token was rejected, so refresh it whatever its expiry. */
    @Volatile
    private var forceRefresh = false

    init {
        // Stored tokens from an earlier run count as connected.
        scope.launch {
            if (tokenStore.currentTwitchTokens() != null) _state.compareAndSet(State.Disconnected, State.Connected)
        }
    }

    fun connect() {
        connectJob?.cancel()
        connectJob = scope.launch { _state.value = runDeviceFlow() }
    }

    fun cancelConnect() {
        connectJob?.cancel()
        connectJob = null
        if (_state.value !is State.Connected) _state.value = State.Disconnected
    }

    fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        _state.value = State.Disconnected
        scope.launch { tokenStore.clearTwitchTokens() }
    }

    private suspend fun runDeviceFlow(): State {
        val resp = post("/device", mapOf("client_id" to TWITCH_CLIENT_ID, "scopes" to SCOPES))
            ?: return State.Error("Couldn't reach Twitch")
        val code = resp.body?.takeIf { resp.isSuccessful }?.let(::parseDeviceCodeResponse)
            ?: return State.Error("Sign-in failed (HTTP ${resp.code})")
        val expiresAt = clock() + code.expiresInSec * 1000L
        _state.value = State.AwaitingUser(code.userCode, code.verificationUri, expiresAt)
        var intervalMs = code.intervalSec * 1000L
        while (clock() < expiresAt) {
            delay(intervalMs)
            // No answer at all: poll again after the interval.
            val r = post(
                "/token",
                mapOf(
                    "client_id" to TWITCH_CLIENT_ID,
                    "scopes" to SCOPES,
                    "device_code" to code.deviceCode,
                    "grant_type" to DEVICE_CODE_GRANT,
                ),
            ) ?: continue
            when (val grant = parseTokenResponse(r.isSuccessful, r.code, r.body.orEmpty(), clock())) {
                is TokenGrantResult.Success -> {
                    tokenStore.setTwitchTokens(grant.tokens)
                    forceRefresh = false
                    return State.Connected
                }
                TokenGrantResult.AuthorizationPending -> Unit
                // RFC 8628: each slow_down adds 5 s to the interval for the rest of the grant.
                TokenGrantResult.SlowDown -> intervalMs += SLOW_DOWN_STEP_MS
                is TokenGrantResult.Failure -> if (!grant.isTransient) return State.Error(grant.message)
            }
        }
        return State.Error("Code expired — reconnect to try again")
    }

    /**
     * The stored access token, refreshed first when [shouldRefresh] says it is near expiry. A
     * refresh Twitch refuses for good clears the tokens; one that gets no answer keeps the old
     * token while it is still valid.
     */
    override suspend fun accessTokenOrNull(): String? = refreshLock.withLock {
        val tokens = tokenStore.currentTwitchTokens() ?: return@withLock null
        if (!forceRefresh && !shouldRefresh(tokens.expiresAtEpochMs, clock())) return@withLock tokens.accessToken
        val r = post(
            "/token",
            mapOf(
                "client_id" to TWITCH_CLIENT_ID,
                "grant_type" to "refresh_token",
                "refresh_token" to tokens.refreshToken,
            ),
        )
        val grant = r?.let { parseTokenResponse(it.isSuccessful, it.code, it.body.orEmpty(), clock()) }
        when {
            grant is TokenGrantResult.Success -> {
                tokenStore.setTwitchTokens(grant.tokens)
                forceRefresh = false
                grant.tokens.accessToken
            }
            grant is TokenGrantResult.Failure && !grant.isTransient -> {
                tokenStore.clearTwitchTokens()
                _state.value = State.Error("Twitch sign-in expired — connect again")
                null
            }
            else -> tokens.accessToken.takeIf { !forceRefresh && clock() < tokens.expiresAtEpochMs }
        }
    }

    override fun onUnauthorized() {
        forceRefresh = true
    }

    /** The form client blocks until the call ends, so it runs on the IO dispatcher. */
    private suspend fun post(path: String, form: Map<String, String>): HttpResponse? =
        withContext(Dispatchers.IO) { http.post("$baseUrl$path", form) }

    private companion object {
        /** Reading a channel's stream status needs no scope. */
        const val SCOPES = ""
        const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        const val SLOW_DOWN_STEP_MS = 5_000L
    }
}
