/*
 * Exercises AppSettingsStore over the app's preferences DataStore. It covers round-trips of each
 * kind of setting with their clamps and normalisation, the renaming migrations for legacy keys,
 * the Kick channel-id cache keyed by slug, and portable export and import. It also checks the pure
 * helpers for adaptive bitrate bounds and source transitions. setUp empties the shared DataStore
 * and builds a fresh store before every test.
 */
package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.gl.TransitionKind
import com.meldenor.stream.core.platform.TwitchTokens
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var store: AppSettingsStore

    @Before
    fun setUp() = runBlocking {
        // The DataStore outlives a test in this process, so each test starts from an empty file.
        context.appSettingsDataStore.edit { it.clear() }
        store = AppSettingsStore(context)
    }

    @Test
    fun settingsOfEachKindRoundTripWithTheirClampsAndNormalisation() = runBlocking {
        // These are the defaults read before any write.
        assertTrue(store.chatTtsSkipEmotes.first())
        assertEquals(TtsMatchAction.SKIP_MESSAGE, store.chatTtsMatchAction.first())
        assertEquals("Be right back \uD83D\uDE4F", store.privacyText.first())

        // Slugs and channel names are trimmed and lowercased, and the Twitch name also loses its
        // leading @, as the reads below show.
        store.setKickSlug(" FooBar ")
        store.setTwitchChannel(" @SomeOne ")
        store.setChatTextSize(ChatTextSize.LARGE)
        store.setChatTtsBannedWords(setOf("a", "b"))
        store.setChatHideDeleted(true)
        // Values out of range are clamped on read. Width 600 comes back as 520, height fraction
        // 0.1 as 0.4, opacity 0.1 as 0.3 and intensity 1.5 as 1. The colour 0x00336699 comes back
        // with full alpha as 0xFF336699.
        store.setChatOverlayWidthDp(600f)
        store.setChatOverlayHeightFraction(0.1f)
        store.setOperatorOverlayOpacity(0.1f)
        store.setFillLightColorArgb(0x00336699)
        store.setCameraFilterIntensity(1.5f)
        store.setSourceTransition(TransitionSetting.ZOOM)
        store.setLastCameraId("2")

        assertEquals("foobar", store.kickSlug.first())
        assertEquals("someone", store.twitchChannel.first())
        assertEquals(ChatTextSize.LARGE, store.chatTextSize.first())
        assertEquals(setOf("a", "b"), store.chatTtsBannedWords.first())
        assertTrue(store.chatHideDeleted.first())
        assertEquals(520f, store.chatOverlayWidthDp.first())
        assertEquals(0.4f, store.chatOverlayHeightFraction.first())
        assertEquals(0.3f, store.operatorOverlayOpacity.first())
        assertEquals(0xFF336699.toInt(), store.fillLightColorArgb.first())
        assertEquals(1f, store.filterSelection.first().intensity)
        assertEquals(TransitionSetting.ZOOM, store.sourceTransition.first())
        assertEquals("2", store.lastCameraId.first())
        // Writing null removes the stored camera id, and the flow then yields null.
        store.setLastCameraId(null)
        assertNull(store.lastCameraId.first())

        // The mirrored settings are readable without suspending.
        store.setKeepScreenOn(false)
        store.setThemeMode(ThemeMode.DARK)
        store.setAdaptiveBitrateEnabled(false)
        assertFalse(store.keepScreenOn.first())
        assertFalse(store.keepScreenOnBlocking())
        assertEquals(ThemeMode.DARK, store.themeModeBlocking())
        assertFalse(store.adaptiveBitrateEnabledBlocking())
        // Two blocking reads return the same auto-start token, so once the token exists it is
        // reused rather than made anew on each read.
        assertEquals(store.autoStartTokenBlocking(), store.autoStartTokenBlocking())

        // Tokens round-trip as a whole value, and clearing them makes the read null.
        store.setTwitchTokens(TwitchTokens("access", "refresh", 42L))
        assertEquals(TwitchTokens("access", "refresh", 42L), store.currentTwitchTokens())
        store.clearTwitchTokens()
        assertNull(store.currentTwitchTokens())
    }

    @Test
    fun legacyKeysMoveToTheCurrentOnesWithoutOverwritingThem() = runBlocking {
        val legacyWeb = stringPreferencesKey("audio_web_sources_json")
        val web = stringPreferencesKey("web_sources_json")
        // With only the legacy key, its value "[1]" moves to the current key and the legacy key is
        // removed.
        val migrated = webSourcesKeyRenameMigration.migrate(preferencesOf(legacyWeb to "[1]"))
        assertEquals("[1]", migrated[web])
        assertNull(migrated[legacyWeb])
        // When both keys exist, the current value "[2]" wins over the legacy one, and
        // shouldMigrate then reports nothing left to move.
        val kept = webSourcesKeyRenameMigration.migrate(preferencesOf(legacyWeb to "[1]", web to "[2]"))
        assertEquals("[2]", kept[web])
        assertFalse(webSourcesKeyRenameMigration.shouldMigrate(kept))

        val legacyBadges = booleanPreferencesKey("kick_show_chat_badges")
        val badges = booleanPreferencesKey("chat_show_badges")
        // The boolean badge key moves the same way, keeping false instead of falling back to a
        // default.
        val moved = chatShowBadgesKeyRenameMigration.migrate(preferencesOf(legacyBadges to false))
        assertEquals(false, moved[badges])
        assertNull(moved[legacyBadges])
    }

    @Test
    fun kickIdCacheHitsForItsSlugAndIsClearedByANewSlug() = runBlocking {
        // The tiers are given out of order (6, then 1) and come back sorted by months.
        val tiers = listOf(SubscriberBadgeTier(6, "https://x/6"), SubscriberBadgeTier(1, "https://x/1"))
        store.setKickSlug("foo")
        store.cacheChannelIds("foo", KickChannelIds("12", "34", tiers), confirmed = true)

        // A hit returns the ids paired with the confirmed flag, and a different slug misses with
        // null.
        val (ids, confirmed) = store.cachedChannelIds("foo")!!
        assertEquals(KickChannelIds("12", "34", tiers.sortedBy { it.months }), ids)
        assertTrue(confirmed)
        assertNull(store.cachedChannelIds("bar"))

        // Setting the same slug again keeps the cache, while a new slug clears it.
        store.setKickSlug("foo")
        assertEquals("12", store.cachedChannelIds("foo")?.first?.chatroomId)
        store.setKickSlug("bar")
        assertNull(store.cachedChannelIds("foo"))
    }

    @Test
    fun importRestoresExportedSettingsAndLeavesExcludedKeys() = runBlocking {
        // These values are captured by the export.
        store.setChatTextSize(ChatTextSize.SMALL)
        store.setKeepScreenOn(false)
        store.setChatTtsBannedWords(setOf("x"))
        store.setLutIntensity(0.5f)
        val exported = store.exportPortableSettings()

        // Changes made after the export, some to keys the export leaves out.
        store.setChatTextSize(ChatTextSize.LARGE)
        store.setKeepScreenOn(true)
        store.setChatHideBots(true)
        store.setLastCameraId("7")
        store.setCustomLut("LUT_3D_SIZE 2")
        store.setTwitchTokens(TwitchTokens("a", "r", 1L))
        store.setAdaptiveBounds(2000, 0)
        // Entries are objects with a type tag under "t" and the value under "v". A legacy badge
        // key and a max of 100 are added to check that import renames and clamps them.
        exported.put("kick_show_chat_badges", org.json.JSONObject().put("t", "b").put("v", false))
        exported.put("adaptive_bitrate_max_kbps", org.json.JSONObject().put("t", "i").put("v", 100))
        store.importPortableSettings(exported)

        // The exported values are back, in the flow and in the blocking mirror alike.
        assertEquals(ChatTextSize.SMALL, store.chatTextSize.first())
        assertFalse(store.keepScreenOn.first())
        assertFalse(store.keepScreenOnBlocking())
        assertEquals(setOf("x"), store.chatTtsBannedWords.first())
        assertEquals(0.5f, store.lutSelection.first().intensity)
        assertFalse(store.chatShowBadges.first())
        // Keys left out of the export fall back to their defaults; the custom LUT is dropped.
        assertFalse(store.chatHideBots.first())
        assertFalse(store.lutSelection.first().useCustomLut)
        // The cap below the default floor is raised to it.
        assertEquals(800, store.adaptiveMinKbps.first())
        assertEquals(800, store.adaptiveMaxKbps.first())
        // Excluded keys keep their values.
        assertEquals("7", store.lastCameraId.first())
        assertEquals("a", store.currentTwitchTokens()?.accessToken)
    }

    @Test
    fun boundsAndTransitionsFollowTheirRules() {
        // reconcile(min, max): a min of 0 is raised to 800 and a negative max becomes 0. A max
        // below the min is raised to it, so 999 becomes 1000, and a valid pair such as 1000 and
        // 4000 is kept.
        assertEquals(800 to 0, AdaptiveBitratePrefs.reconcile(0, -5))
        assertEquals(1000 to 1000, AdaptiveBitratePrefs.reconcile(1000, 999))
        assertEquals(1000 to 4000, AdaptiveBitratePrefs.reconcile(1000, 4000))
        assertNull(resolveTransition(TransitionSetting.NONE, 1))
        assertEquals(TransitionKind.SLIDE, resolveTransition(TransitionSetting.SLIDE, 1))
        // Seeds 0 to 29 are tried with nulls dropped, and the set must hold exactly the three
        // kinds.
        val random = (0 until 30).mapNotNull { resolveTransition(TransitionSetting.RANDOM, it) }.toSet()
        assertEquals(setOf(TransitionKind.CROSSFADE, TransitionKind.SLIDE, TransitionKind.ZOOM), random)
    }
}
