package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.twitch.TwitchAuth
import kotlin.math.roundToInt

/**
 * Settings screen for chat: the channels of each platform (Kick, Twitch with its device-code
 * sign-in, Rumble, YouTube), their status badges, and how chat is shown, cleaned up and read
 * aloud. Typed fields are kept by Save; switches apply at once.
 */
@Composable
fun ChatSettingsScreen(
  onBack: () -> Unit,
  kick: KickChatViewModel = hiltViewModel(),
  twitch: TwitchChatViewModel = hiltViewModel(),
  rumble: RumbleStatusViewModel = hiltViewModel(),
  youtubeChat: YouTubeChatViewModel = hiltViewModel(),
  youtubeStatus: YouTubeStatusViewModel = hiltViewModel(),
) {
  val context = LocalContext.current
  val slug by kick.slug.collectAsStateWithLifecycle()
  val channel by twitch.channel.collectAsStateWithLifecycle()
  val authState by twitch.authState.collectAsStateWithLifecycle()
  val apiUrl by rumble.apiUrl.collectAsStateWithLifecycle()
  val apiKey by youtubeChat.apiKey.collectAsStateWithLifecycle()
  val videoUrl by youtubeChat.videoUrl.collectAsStateWithLifecycle()
  val handle by youtubeChat.channelHandle.collectAsStateWithLifecycle()
  val voiceName by kick.chatTtsVoiceName.collectAsStateWithLifecycle()
  val bannedWords by kick.chatTtsBannedWords.collectAsStateWithLifecycle()

  val slugDraft = rememberTextDraft(slug)
  val channelDraft = rememberTextDraft(channel)
  val apiUrlDraft = rememberTextDraft(apiUrl)
  val apiKeyDraft = rememberTextDraft(apiKey)
  val videoUrlDraft = rememberTextDraft(videoUrl)
  val handleDraft = rememberTextDraft(handle)
  val voiceDraft = rememberTextDraft(voiceName)
  val bannedDraft = rememberTextDraft(bannedWords.sorted().joinToString(", "))

  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Chat", style = MaterialTheme.typography.titleLarge)

    Section("Kick")
    DraftField(slugDraft, ChatSettingsLabels.kickSlugLabel)
    Toggle("Viewer count on the badge", kick.showViewerCount) { kick.setShowViewerCount(it) }
    Toggle("Uptime on the badge", kick.showUptime) { kick.setShowUptime(it) }
    Toggle("Followers on the badge", kick.showFollowers) { kick.setShowFollowers(it) }

    Section("Twitch")
    DraftField(channelDraft, ChatSettingsLabels.twitchChannelLabel)
    when (val state = authState) {
      TwitchAuth.State.Disconnected -> Button(onClick = { twitch.connect() }, content = ChatSettingsLabels.connectTwitchButton)
      is TwitchAuth.State.AwaitingUser -> {
        Text("Enter this code on Twitch:", style = MaterialTheme.typography.bodyMedium)
        Text(state.userCode, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Button(onClick = { openUrl(context, state.verificationUri) }, content = ChatSettingsLabels.openTwitchActivateButton)
          TextButton(onClick = { twitch.cancelConnect() }, content = ChatSettingsLabels.cancelButton)
        }
      }
      TwitchAuth.State.Connected -> {
        Text("Twitch connected.", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { twitch.disconnect() }, content = ChatSettingsLabels.disconnectTwitchButton)
      }
      is TwitchAuth.State.Error -> {
        Text(state.message, color = MaterialTheme.colorScheme.error)
        Button(onClick = { twitch.connect() }, content = ChatSettingsLabels.connectTwitchAgainButton)
      }
    }
    Toggle("Viewer count on the badge", twitch.showViewerCount) { twitch.setShowViewerCount(it) }
    Toggle("Uptime on the badge", twitch.showUptime) { twitch.setShowUptime(it) }

    Section("Rumble")
    DraftField(apiUrlDraft, ChatSettingsLabels.rumbleApiUrlLabel)
    TextButton(onClick = { openUrl(context, "https://rumble.com/account/livestream-api") }, content = ChatSettingsLabels.rumbleApiUrlLink)
    Toggle("Rumble chat", rumble.rumbleChatEnabled) { rumble.setChatEnabled(it) }
    Toggle("Viewer count on the badge", rumble.showViewerCount) { rumble.setShowViewerCount(it) }
    Toggle("Uptime on the badge", rumble.showUptime) { rumble.setShowUptime(it) }
    Toggle("Likes and dislikes on the badge", rumble.showSentiment) { rumble.setShowSentiment(it) }
    Toggle("Followers on the badge", rumble.showFollowers) { rumble.setShowFollowers(it) }
    Toggle("Subscribers on the badge", rumble.showSubscribers) { rumble.setShowSubscribers(it) }

    Section("YouTube")
    DraftField(apiKeyDraft, ChatSettingsLabels.youtubeApiKeyLabel)
    TextButton(onClick = { openUrl(context, "https://console.cloud.google.com") }, content = ChatSettingsLabels.youtubeApiKeyLink)
    DraftField(videoUrlDraft, ChatSettingsLabels.liveVideoUrlLabel)
    DraftField(handleDraft, ChatSettingsLabels.channelHandleLabel)
    Toggle("YouTube chat", youtubeChat.youtubeChatEnabled) { youtubeChat.setChatEnabled(it) }
    Toggle("Viewer count on the badge", youtubeStatus.showViewerCount) { youtubeStatus.setShowViewerCount(it) }
    Toggle("Uptime on the badge", youtubeStatus.showUptime) { youtubeStatus.setShowUptime(it) }

    Section("Chat display")
    val textSize by kick.textSize.collectAsStateWithLifecycle()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      ChatTextSize.entries.forEach { size ->
        FilterChip(
          selected = textSize == size,
          onClick = { kick.setTextSize(size) },
          label = { Text(size.name.lowercase().replaceFirstChar(Char::uppercase)) },
        )
      }
    }
    Toggle("Emote images", kick.emoteImages) { kick.setEmoteImages(it) }
    Toggle("7TV, BTTV and FFZ emotes", kick.chatThirdPartyEmotes) { kick.setChatThirdPartyEmotes(it) }
    Toggle("Chat badges", kick.showChatBadges) { kick.setShowChatBadges(it) }
    Toggle("Timestamps", kick.chatTimestamps) { kick.setChatTimestamps(it) }
    Toggle("Cascade animation", kick.chatCascadeAnimation) { kick.setChatCascadeAnimation(it) }
    val widthDp by kick.chatOverlayWidthDp.collectAsStateWithLifecycle()
    val heightFraction by kick.chatOverlayHeightFraction.collectAsStateWithLifecycle()
    CommitSlider("Chat width", widthDp, 220f..520f, { "${it.roundToInt()} dp" }) { kick.setChatOverlayWidthDp(it) }
    CommitSlider("Chat height", heightFraction, 0.4f..1f, { "${(it * 100).roundToInt()}%" }) { kick.setChatOverlayHeightFraction(it) }

    Section("Chat cleanup")
    Toggle("Hide emotes", kick.chatHideEmotes) { kick.setChatHideEmotes(it) }
    Toggle("Hide emojis", kick.chatHideEmojis) { kick.setChatHideEmojis(it) }
    Toggle("Hide bots", kick.chatHideBots) { kick.setChatHideBots(it) }
    Toggle("Hide !commands", kick.chatHideCommands) { kick.setChatHideCommands(it) }
    Toggle("Hide deleted messages", kick.chatHideDeleted) { kick.setChatHideDeleted(it) }

    Section("Text to speech")
    Toggle("Read chat aloud", kick.chatTtsEnabled) { kick.setChatTtsEnabled(it) }
    Toggle("Keep reading in the background", kick.backgroundChatKeepAliveEnabled) { kick.setBackgroundChatKeepAliveEnabled(it) }
    Toggle("Say who wrote it", kick.chatTtsAnnounceSender) { kick.setChatTtsAnnounceSender(it) }
    Toggle("Skip emotes", kick.chatTtsSkipEmotes) { kick.setChatTtsSkipEmotes(it) }
    Toggle("Skip emojis", kick.chatTtsSkipEmojis) { kick.setChatTtsSkipEmojis(it) }
    Toggle("Skip bots", kick.chatTtsSkipBots) { kick.setChatTtsSkipBots(it) }
    Toggle("Skip !commands", kick.chatTtsSkipCommands) { kick.setChatTtsSkipCommands(it) }
    Toggle("Random voice per sender", kick.chatTtsRandomVoice) { kick.setChatTtsRandomVoice(it) }
    DraftField(voiceDraft, { Text("Voice name (blank for the default)") })
    DraftField(bannedDraft, { Text("Banned words, comma separated") })
    val matchAction by kick.chatTtsMatchAction.collectAsStateWithLifecycle()
    Text("On a banned word", style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      TtsMatchAction.entries.forEach { action ->
        FilterChip(selected = matchAction == action, onClick = { kick.setChatTtsMatchAction(action) }, label = { Text(action.label) })
      }
    }
    Toggle("Treat * as a banned word", kick.chatTtsAsteriskAsMatch) { kick.setChatTtsAsteriskAsMatch(it) }

    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      TextButton(onClick = onBack, content = ChatSettingsLabels.backButton)
      Button(
        onClick = {
          if (slugDraft.value != slug) kick.setSlug(slugDraft.value)
          if (channelDraft.value != channel) twitch.setChannel(channelDraft.value)
          if (apiUrlDraft.value != apiUrl) rumble.setApiUrl(apiUrlDraft.value)
          if (apiKeyDraft.value != apiKey) youtubeChat.setApiKey(apiKeyDraft.value)
          if (videoUrlDraft.value != videoUrl) youtubeChat.setVideoUrl(videoUrlDraft.value)
          if (handleDraft.value != handle) youtubeChat.setChannelHandle(handleDraft.value)
          if (voiceDraft.value != voiceName) kick.setChatTtsVoiceName(voiceDraft.value.trim())
          val words = bannedDraft.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
          if (words != bannedWords) kick.setChatTtsBannedWords(words)
          onBack()
        },
        content = ChatSettingsLabels.saveButton,
      )
    }
  }
}

private val TtsMatchAction.label: String
  get() = when (this) {
    TtsMatchAction.BEEP -> "Beep it"
    TtsMatchAction.FILTER -> "Leave it out"
    TtsMatchAction.SKIP_MESSAGE -> "Skip the message"
  }

@Composable
private fun Section(title: String) {
  Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun DraftField(draft: TextDraftState, label: @Composable () -> Unit) {
  OutlinedTextField(
    value = draft.value,
    onValueChange = { draft.onValueChange(it) },
    label = label,
    singleLine = true,
    modifier = Modifier.fillMaxWidth(),
  )
}

@Composable
private fun Toggle(text: String, flow: kotlinx.coroutines.flow.StateFlow<Boolean>, onChange: (Boolean) -> Unit) {
  val checked by flow.collectAsStateWithLifecycle()
  // The whole row is the tap target.
  Row(
    modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(text, modifier = Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = null)
  }
}
