/*
 * Drives the chat settings screen through Compose under Robolectric against a MockWebServer. The
 * server answers the Twitch device-code request with a user code and every token poll with
 * authorization_pending, so sign-in stays waiting until the user cancels. Real chat and status
 * view models are built on one freshly cleared settings store, and each client's base URL points
 * at the server. The view models are registered in a private ViewModelStore so they are cleared
 * after the test. The test then checks that Cancel restores the connect prompt and that Save
 * stores the typed fields and calls back once.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.twitch.OkHttpFormPostClient
import com.meldenor.stream.twitch.OkHttpGetClient
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A 4000 dp tall display lets the whole form lay out; performScrollTo still brings the lower
 * controls into view before they are clicked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ChatSettingsScreenTest {
    /**
     * Not a rule by itself: it runs inside the chain below, so the activity is declared to
     * Robolectric before this rule launches it.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeclareComponentActivity).around(compose)

    private val server = MockWebServer()
    /**
     * Holds every view model made through owned, so stop can clear them all at once.
     */
    private val owners = ViewModelStore()

    @After
    fun stop() {
        // Clearing the view models first ends their work; idling the main looper then runs what
        // their cleanup posted, and only after that is the server closed.
        owners.clear()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /**
     * Drops the trailing slash so each client can append its own paths; url("") gives the bare
     * server origin.
     */
    private fun url(path: String) = server.url(path).toString().trimEnd('/')

    /**
     * Registers an already built view model through a factory that just returns it, keyed by class
     * name, so the same instance comes back and is cleared by owners.clear(); a second view model
     * of the same class would get the first one back.
     */
    private fun <T : ViewModel> owned(vm: T): T = ViewModelProvider.create(
        owners,
        object : ViewModelProvider.Factory {
            // The cast holds because the provider only ever asks this factory for vm's own class.
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = vm as V
        },
    )[vm.javaClass.name, vm.javaClass]

    @Test
    fun fieldsAreKeptOnSaveAndTheTwitchCodeIsShownUntilCancelled() {
        server.dispatcher = object : Dispatcher() {
            // Every token poll gets 400 authorization_pending, so the device flow never completes
            // on its own; any other path, such as emote lookups, answers 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/oauth/device" -> MockResponse(body = """{"device_code":"dev","user_code":"ABCD-EFGH","verification_uri":"https://www.twitch.tv/activate","interval":5,"expires_in":1800}""")
                "/oauth/token" -> MockResponse(code = 400, body = """{"status":400,"message":"authorization_pending"}""")
                else -> MockResponse(code = 404)
            }
        }
        server.start()
        val context: Context = compose.activity.applicationContext
        // Emptied first so no setting left by another test shapes the screen.
        runBlocking { context.appSettingsDataStore.edit { it.clear() } }
        val store = AppSettingsStore(context)
        val emotes = ThirdPartyEmoteFetcher(OkHttpClient(), url("/7tv"), url("/bttv"), url("/ffz"))
        val auth = TwitchAuth(OkHttpFormPostClient(OkHttpClient()), store, url("/oauth"))
        val info = YouTubeVideoInfoClient(OkHttpClient(), url("/yt"))
        val kick = owned(KickChatViewModel(store, emotes, ChatMessageJournal(), url(""), url("/app/key"), url("/7tv-events"), url("/7tv-events")))
        val twitch = owned(
            TwitchChatViewModel(store, auth, TwitchHelix(OkHttpGetClient(OkHttpClient()), auth, url("/helix")), emotes, ChatMessageJournal(), url("/irc"), url("/7tv-events"), url("/7tv-events")),
        )
        val rumble = owned(RumbleStatusViewModel(store, emotes, ChatMessageJournal()))
        val youtubeChat = owned(YouTubeChatViewModel(store, emotes, info, ChatMessageJournal(), url("/7tv-events"), url("/7tv-events")))
        val youtubeStatus = owned(YouTubeStatusViewModel(store, info))
        // Counts calls to the screen's back callback; Save is expected to make exactly one.
        var backs = 0
        compose.setContent { ChatSettingsScreen({ backs++ }, kick, twitch, rumble, youtubeChat, youtubeStatus) }

        // Starts the device-code flow; the mocked /oauth/device reply carries the user code
        // ABCD-EFGH that the screen must show.
        compose.onNodeWithText("Connect Twitch to see detailed stream info").performClick()
        // The request runs off the main thread, so the state is polled while the main looper is
        // run.
        compose.waitForWrites { twitch.authState.value is TwitchAuth.State.AwaitingUser }
        compose.onNodeWithText("ABCD-EFGH").assertExists()
        // Cancelling the wait brings back the connect prompt.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Connect Twitch to see detailed stream info").assertExists()

        compose.onNodeWithText("YouTube API key").performTextInput("AIzaKey")
        compose.onNodeWithText("Read chat aloud").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Both values are read back from the store itself, so this waits until the DataStore
        // writes have landed.
        compose.waitForWrites { store.youtubeApiKey.first() == "AIzaKey" && store.chatTtsEnabled.first() }
        assertEquals(1, backs)
    }
}
