package com.meldenor.stream.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Singleton

/**
 * Annotated javax.inject.Singleton, so one injector hands every caller the same instance.
 */
@Singleton
class AppSettingsStore : TwitchTokenStore {

    /**
     * Each key's string is the name its value is stored under, and BACKUP_EXCLUDED_KEYS and
     * PORTABLE_SETTING_TYPES both read it through .name. Renaming a string leaves values saved
     * under the old name unread. LEGACY_PORTABLE_KEY_RENAMES remaps only the portable names it
     * lists. Changing a key's preference type also means changing its type letter in
     * PORTABLE_SETTING_TYPES, or the two disagree.
     */
    companion object {
        /**
         * Stored as "operator_overlay_opacity", which does not follow the constant's name. Keep
         * the string when renaming the constant.
         */
        internal val KEY_OVERLAY_OPACITY = floatPreferencesKey("operator_overlay_opacity")
        internal val KEY_CHAT_OVERLAY_HEIGHT_FRACTION = floatPreferencesKey("chat_overlay_height_fraction")
        internal val KEY_CHAT_OVERLAY_WIDTH_DP = floatPreferencesKey("chat_overlay_width_dp")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        internal val KEY_KICK_SLUG = stringPreferencesKey("kick_slug")
        /**
         * The chatroom cache and its confirmed flag are both excluded from backups and absent from
         * portable settings, so a restore brings back neither.
         */
        internal val KEY_KICK_CHATROOM = stringPreferencesKey("kick_chatroom_cache")
        internal val KEY_KICK_CHATROOM_CONFIRMED = booleanPreferencesKey("kick_chatroom_cache_confirmed")
        internal val KEY_KICK_SUBSCRIBER_BADGE_TIERS =
            stringSetPreferencesKey("kick_subscriber_badge_tiers_cache")
        internal val KEY_TWITCH_CHANNEL = stringPreferencesKey("twitch_channel")
        internal val KEY_TWITCH_SHOW_VIEWERS = booleanPreferencesKey("twitch_show_viewer_count")
        internal val KEY_TWITCH_SHOW_UPTIME = booleanPreferencesKey("twitch_show_uptime")
        /**
         * The access token, refresh token and expiry are excluded from backups and absent from the
         * portable settings map.
         */
        internal val KEY_TWITCH_ACCESS_TOKEN = stringPreferencesKey("twitch_access_token")
        internal val KEY_TWITCH_REFRESH_TOKEN = stringPreferencesKey("twitch_refresh_token")
        /**
         * A Long key, and the only long key here. PORTABLE_SETTING_TYPES has no letter for longs.
         */
        internal val KEY_TWITCH_TOKEN_EXPIRY = longPreferencesKey("twitch_token_expiry_ms")
        /**
         * Stored as a string rather than a number, and typed "s" in portable settings.
         */
        internal val KEY_CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")
        /**
         * Stored as "kick_emote_images" even though the constant has no platform prefix.
         */
        internal val KEY_EMOTE_IMAGES = booleanPreferencesKey("kick_emote_images")
        internal val KEY_CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
        internal val KEY_CHAT_TTS_SKIP_EMOTES = booleanPreferencesKey("chat_tts_skip_emotes")
        internal val KEY_CHAT_TTS_SKIP_BOTS = booleanPreferencesKey("chat_tts_skip_bots")
        internal val KEY_CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")
        /**
         * Stored as "background_chat_while_live", which does not follow the constant's name.
         */
        internal val KEY_BACKGROUND_CHAT_KEEP_ALIVE = booleanPreferencesKey("background_chat_while_live")
        internal val KEY_CHAT_TIMESTAMPS = booleanPreferencesKey("chat_timestamps")
        internal val KEY_CHAT_CASCADE_ANIMATION = booleanPreferencesKey("chat_cascade_animation")
        internal val KEY_CHAT_TTS_VOICE_NAME = stringPreferencesKey("chat_tts_voice_name")
        internal val KEY_CHAT_TTS_RANDOM_VOICE = booleanPreferencesKey("chat_tts_random_voice")
        /**
         * The only string set typed "ss" in portable settings. KEY_KICK_SUBSCRIBER_BADGE_TIERS is
         * also a string set but is excluded from backups.
         */
        internal val KEY_CHAT_TTS_BANNED_WORDS = stringSetPreferencesKey("chat_tts_banned_words")
        internal val KEY_CHAT_TTS_MATCH_ACTION = stringPreferencesKey("chat_tts_match_action")
        internal val KEY_CHAT_TTS_ASTERISK_AS_MATCH = booleanPreferencesKey("chat_tts_asterisk_as_match")

        internal val KEY_CHAT_HIDE_EMOTES = booleanPreferencesKey("chat_hide_emotes")
        internal val KEY_CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        internal val KEY_CHAT_HIDE_BOTS = booleanPreferencesKey("chat_hide_bots")
        internal val KEY_CHAT_HIDE_COMMANDS = booleanPreferencesKey("chat_hide_commands")
        internal val KEY_CHAT_HIDE_DELETED = booleanPreferencesKey("chat_hide_deleted")
        internal val KEY_CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")

        internal val KEY_CHAT_HIDE_EMOJIS = booleanPreferencesKey("chat_hide_emojis")
        internal val KEY_CHAT_TTS_SKIP_EMOJIS = booleanPreferencesKey("chat_tts_skip_emojis")
        internal val KEY_AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check_enabled")
        /**
         * Excluded from backups and portable settings, while KEY_WHATS_NEW_OPT_OUT is portable.
         */
        internal val KEY_WHATS_NEW_LAST_SEEN = intPreferencesKey("whats_new_last_seen_version")

        internal val KEY_WHATS_NEW_OPT_OUT = booleanPreferencesKey("whats_new_opt_out")
        internal val KEY_KICK_SHOW_VIEWERS = booleanPreferencesKey("kick_show_viewer_count")
        internal val KEY_KICK_SHOW_UPTIME = booleanPreferencesKey("kick_show_uptime")
        internal val KEY_KICK_SHOW_FOLLOWERS = booleanPreferencesKey("kick_show_followers")
        /**
         * Portable settings saved under the older name "kick_show_chat_badges" are remapped to
         * this key.
         */
        internal val KEY_CHAT_SHOW_BADGES = booleanPreferencesKey("chat_show_badges")
        internal val KEY_RUMBLE_API_URL = stringPreferencesKey("rumble_api_url")
        internal val KEY_RUMBLE_SHOW_VIEWERS = booleanPreferencesKey("rumble_show_viewer_count")
        internal val KEY_RUMBLE_SHOW_UPTIME = booleanPreferencesKey("rumble_show_uptime")
        internal val KEY_RUMBLE_SHOW_SENTIMENT = booleanPreferencesKey("rumble_show_sentiment")
        internal val KEY_RUMBLE_SHOW_FOLLOWERS = booleanPreferencesKey("rumble_show_followers")
        internal val KEY_RUMBLE_SHOW_SUBSCRIBERS = booleanPreferencesKey("rumble_show_subscribers")
        internal val KEY_RUMBLE_CHAT_ENABLED = booleanPreferencesKey("rumble_chat_enabled")

        internal val KEY_YOUTUBE_API_KEY = stringPreferencesKey("youtube_api_key")
        internal val KEY_YOUTUBE_VIDEO_URL = stringPreferencesKey("youtube_video_url")
        internal val KEY_YOUTUBE_CHANNEL_HANDLE = stringPreferencesKey("youtube_channel_handle")
        internal val KEY_YOUTUBE_CHAT_ENABLED = booleanPreferencesKey("youtube_chat_enabled")
        internal val KEY_YOUTUBE_SHOW_VIEWERS = booleanPreferencesKey("youtube_show_viewer_count")
        internal val KEY_YOUTUBE_SHOW_UPTIME = booleanPreferencesKey("youtube_show_uptime")

        internal val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        internal val KEY_VIDEO_STABILIZATION = booleanPreferencesKey("video_stabilization")
        internal val KEY_SHOW_STATS_INFO_PANEL = booleanPreferencesKey("show_stats_info_panel")
        internal val KEY_SHOW_BATTERY_STATS = booleanPreferencesKey("show_battery_stats")
        internal val KEY_SHOW_NETWORK_STREAM_STATS = booleanPreferencesKey("show_network_stream_stats")
        internal val KEY_USE_FAHRENHEIT_TEMP = booleanPreferencesKey("use_fahrenheit_temp")
        internal val KEY_PRIVACY_TEXT = stringPreferencesKey("privacy_text")
        internal val KEY_SOURCE_TRANSITION = stringPreferencesKey("source_transition")
        internal val KEY_PIP_CORNER = stringPreferencesKey("pip_inset_corner")

        /**
         * An int key, typed "i" in portable settings, unlike the string-typed corner and shape
         * keys beside it.
         */
        internal val KEY_PIP_MAIN_SLOT = intPreferencesKey("pip_main_slot")

        internal val KEY_PIP_SHAPE = stringPreferencesKey("pip_inset_shape")

        internal val KEY_PIP_MARGIN_H = intPreferencesKey("pip_margin_h")
        internal val KEY_PIP_MARGIN_V = intPreferencesKey("pip_margin_v")
        internal val KEY_LUT_PRESET = stringPreferencesKey("lut_preset")
        internal val KEY_LUT_INTENSITY = floatPreferencesKey("lut_intensity")
        internal val KEY_CAMERA_FILTER = stringPreferencesKey("camera_filter")
        internal val KEY_CAMERA_FILTER_INTENSITY = floatPreferencesKey("camera_filter_intensity")

        internal val KEY_FILL_LIGHT_COLOR = intPreferencesKey("fill_light_color")

        internal val KEY_FILL_LIGHT_SIZE = floatPreferencesKey("fill_light_size_fraction")
        internal val KEY_LOOKS_ENABLED = booleanPreferencesKey("looks_enabled")
        /**
         * Excluded from backups and absent from portable settings.
         */
        internal val KEY_LAST_CAMERA_ID = stringPreferencesKey("last_camera_id")

        /**
         * Both custom LUT keys are excluded from backups. KEY_LUT_PRESET and KEY_LUT_INTENSITY are
         * portable.
         */
        internal val KEY_USE_CUSTOM_LUT = booleanPreferencesKey("use_custom_lut")
        internal val KEY_CUSTOM_LUT_REVISION = intPreferencesKey("custom_lut_revision")

        internal val KEY_BORDER_MODE = stringPreferencesKey("border_mode")
        internal val KEY_BORDER_COLOR_A = intPreferencesKey("border_color_a")
        internal val KEY_BORDER_COLOR_B = intPreferencesKey("border_color_b")
        internal val KEY_BORDER_COLOR_C = intPreferencesKey("border_color_c")
        internal val KEY_BORDER_THIRD_COLOR = booleanPreferencesKey("border_third_color")
        internal val KEY_BORDER_DOUBLE = booleanPreferencesKey("border_double")
        internal val KEY_BORDER_THICKNESS = floatPreferencesKey("border_thickness")
        internal val KEY_BORDER_OPACITY = floatPreferencesKey("border_opacity")
        internal val KEY_BORDER_ANIMATE = booleanPreferencesKey("border_animate")
        internal val KEY_BORDER_SPEED = floatPreferencesKey("border_speed")

        internal val KEY_UI_ACCENT_MODE = stringPreferencesKey("ui_accent_mode")
        internal val KEY_UI_ACCENT_COLOR_A = intPreferencesKey("ui_accent_color_a")
        internal val KEY_UI_ACCENT_COLOR_B = intPreferencesKey("ui_accent_color_b")
        internal val KEY_UI_ACCENT_COLOR_C = intPreferencesKey("ui_accent_color_c")
        internal val KEY_UI_ACCENT_THIRD_COLOR = booleanPreferencesKey("ui_accent_third_color")
        internal val KEY_UI_ACCENT_ANIMATE = booleanPreferencesKey("ui_accent_animate")
        internal val KEY_UI_ACCENT_SPEED = floatPreferencesKey("ui_accent_speed")

        internal val KEY_ABR_ENABLED = booleanPreferencesKey("adaptive_bitrate_enabled")
        internal val KEY_ABR_MIN_KBPS = intPreferencesKey("adaptive_bitrate_min_kbps")
        internal val KEY_ABR_MAX_KBPS = intPreferencesKey("adaptive_bitrate_max_kbps")
        /**
         * Holds the web source list as one JSON string, typed "s" in portable settings. Portable
         * settings under the older name "audio_web_sources_json" are remapped to this key.
         */
        internal val KEY_WEB_SOURCES = stringPreferencesKey("web_sources_json")

        // Tokens, caches and device-local state that are never written to a backup.
        internal val BACKUP_EXCLUDED_KEYS = setOf(
            KEY_TWITCH_ACCESS_TOKEN.name,
            KEY_TWITCH_REFRESH_TOKEN.name,
            KEY_TWITCH_TOKEN_EXPIRY.name,
            KEY_KICK_CHATROOM.name,
            KEY_KICK_CHATROOM_CONFIRMED.name,
            KEY_KICK_SUBSCRIBER_BADGE_TIERS.name,
            KEY_WHATS_NEW_LAST_SEEN.name,
            KEY_LAST_CAMERA_ID.name,
            KEY_USE_CUSTOM_LUT.name,
            KEY_CUSTOM_LUT_REVISION.name,
        )

        // Portable setting name to value type: "s" string, "b" boolean, "f" float,
        // "i" int, "ss" string set.
        internal val PORTABLE_SETTING_TYPES: Map<String, String> = mapOf(
            KEY_THEME_MODE.name to "s",
            KEY_KICK_SLUG.name to "s",
            KEY_TWITCH_CHANNEL.name to "s",
            KEY_TWITCH_SHOW_VIEWERS.name to "b",
            KEY_TWITCH_SHOW_UPTIME.name to "b",
            KEY_CHAT_TEXT_SIZE.name to "s",
            KEY_EMOTE_IMAGES.name to "b",
            KEY_CHAT_TTS_ENABLED.name to "b",
            KEY_CHAT_TTS_SKIP_EMOTES.name to "b",
            KEY_CHAT_TTS_SKIP_BOTS.name to "b",
            KEY_CHAT_TTS_ANNOUNCE_SENDER.name to "b",
            KEY_CHAT_HIDE_EMOTES.name to "b",
            KEY_CHAT_THIRD_PARTY_EMOTES.name to "b",
            KEY_CHAT_HIDE_BOTS.name to "b",
            KEY_CHAT_HIDE_COMMANDS.name to "b",
            KEY_CHAT_HIDE_DELETED.name to "b",
            KEY_CHAT_TTS_SKIP_COMMANDS.name to "b",
            KEY_CHAT_HIDE_EMOJIS.name to "b",
            KEY_CHAT_TTS_SKIP_EMOJIS.name to "b",
            KEY_CHAT_TIMESTAMPS.name to "b",
            KEY_CHAT_CASCADE_ANIMATION.name to "b",
            KEY_CHAT_OVERLAY_HEIGHT_FRACTION.name to "f",
            KEY_CHAT_OVERLAY_WIDTH_DP.name to "f",
            KEY_CHAT_TTS_VOICE_NAME.name to "s",
            KEY_CHAT_TTS_RANDOM_VOICE.name to "b",
            KEY_CHAT_TTS_BANNED_WORDS.name to "ss",
            KEY_CHAT_TTS_MATCH_ACTION.name to "s",
            KEY_CHAT_TTS_ASTERISK_AS_MATCH.name to "b",
            KEY_BACKGROUND_CHAT_KEEP_ALIVE.name to "b",
            KEY_AUTO_UPDATE_CHECK.name to "b",
            KEY_WHATS_NEW_OPT_OUT.name to "b",
            KEY_KICK_SHOW_VIEWERS.name to "b",
            KEY_KICK_SHOW_UPTIME.name to "b",
            KEY_KICK_SHOW_FOLLOWERS.name to "b",
            KEY_CHAT_SHOW_BADGES.name to "b",
            KEY_RUMBLE_API_URL.name to "s",
            KEY_RUMBLE_SHOW_VIEWERS.name to "b",
            KEY_RUMBLE_SHOW_UPTIME.name to "b",
            KEY_RUMBLE_SHOW_SENTIMENT.name to "b",
            KEY_RUMBLE_SHOW_FOLLOWERS.name to "b",
            KEY_RUMBLE_SHOW_SUBSCRIBERS.name to "b",
            KEY_RUMBLE_CHAT_ENABLED.name to "b",
            KEY_YOUTUBE_API_KEY.name to "s",
            KEY_YOUTUBE_VIDEO_URL.name to "s",
            KEY_YOUTUBE_CHANNEL_HANDLE.name to "s",
            KEY_YOUTUBE_CHAT_ENABLED.name to "b",
            KEY_YOUTUBE_SHOW_VIEWERS.name to "b",
            KEY_YOUTUBE_SHOW_UPTIME.name to "b",
            KEY_KEEP_SCREEN_ON.name to "b",
            KEY_VIDEO_STABILIZATION.name to "b",
            KEY_SHOW_STATS_INFO_PANEL.name to "b",
            KEY_SHOW_BATTERY_STATS.name to "b",
            KEY_SHOW_NETWORK_STREAM_STATS.name to "b",
            KEY_USE_FAHRENHEIT_TEMP.name to "b",
            KEY_PRIVACY_TEXT.name to "s",
            KEY_SOURCE_TRANSITION.name to "s",
            KEY_PIP_CORNER.name to "s",
            KEY_PIP_MAIN_SLOT.name to "i",
            KEY_PIP_SHAPE.name to "s",
            KEY_PIP_MARGIN_H.name to "i",
            KEY_PIP_MARGIN_V.name to "i",
            KEY_BORDER_MODE.name to "s",
            KEY_BORDER_COLOR_A.name to "i",
            KEY_BORDER_COLOR_B.name to "i",
            KEY_BORDER_COLOR_C.name to "i",
            KEY_BORDER_THIRD_COLOR.name to "b",
            KEY_BORDER_DOUBLE.name to "b",
            KEY_BORDER_THICKNESS.name to "f",
            KEY_BORDER_OPACITY.name to "f",
            KEY_BORDER_ANIMATE.name to "b",
            KEY_BORDER_SPEED.name to "f",
            KEY_UI_ACCENT_MODE.name to "s",
            KEY_UI_ACCENT_COLOR_A.name to "i",
            KEY_UI_ACCENT_COLOR_B.name to "i",
            KEY_UI_ACCENT_COLOR_C.name to "i",
            KEY_UI_ACCENT_THIRD_COLOR.name to "b",
            KEY_UI_ACCENT_ANIMATE.name to "b",
            KEY_UI_ACCENT_SPEED.name to "f",
            KEY_LUT_PRESET.name to "s",
            KEY_LUT_INTENSITY.name to "f",
            KEY_CAMERA_FILTER.name to "s",
            KEY_CAMERA_FILTER_INTENSITY.name to "f",
            KEY_FILL_LIGHT_COLOR.name to "i",
            KEY_FILL_LIGHT_SIZE.name to "f",
            KEY_LOOKS_ENABLED.name to "b",
            KEY_OVERLAY_OPACITY.name to "f",
            KEY_ABR_ENABLED.name to "b",
            KEY_ABR_MIN_KBPS.name to "i",
            KEY_ABR_MAX_KBPS.name to "i",
            KEY_WEB_SOURCES.name to "s",
        )

        // Older portable setting names mapped to their current key names.
        private val LEGACY_PORTABLE_KEY_RENAMES: Map<String, String> = mapOf(
            "audio_web_sources_json" to KEY_WEB_SOURCES.name,
            "kick_show_chat_badges" to KEY_CHAT_SHOW_BADGES.name,
        )
    }

}
