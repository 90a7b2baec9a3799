package com.meldenor.stream.overlay

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import com.meldenor.stream.core.chat.ChatBadge
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SevenTvPaintStyle
import com.meldenor.stream.core.chat.SevenTvRadialShape
import com.meldenor.stream.core.chat.emoteUrl
import com.meldenor.stream.core.chat.kickBadgeIconRes
import com.meldenor.stream.core.chat.sevenTvColorFromInt
import com.meldenor.stream.core.chat.stripEmojis
import com.meldenor.stream.core.platformlogos.platformLabel
import com.meldenor.stream.core.platformlogos.platformLogoRes
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

// Chat overlay panel: an optional status line plus an auto-scrolling list of
// chat lines.
@Composable
fun ChatOverlay(
    messages: List<ChatMessage>,
    status: ChatStatus,
    modifier: Modifier = Modifier,
    /** Multiplier applied to the chat text size (default 1.0). */
    textScale: Float = 1f,
    /**
     * Render emote segments as inline images instead of plain text.
     * Off by default.
     */
    emoteImages: Boolean = false,
    hideEmotes: Boolean = false,
    hideEmojis: Boolean = false,
    showTimestamps: Boolean = true,
    showBadges: Boolean = false,
    cascadeAnimation: Boolean = false,
    /**
     * Keys of the message(s) that just arrived, in the form
     * `"${message.isDivider}:${message.platform}:${message.id}"` (the list's own item key).
     */
    newlyArrivedKeys: Set<String> = emptySet(),
    /**
     * Maximum height of the chat message list. The list scrolls and pins to the
     * newest message when content exceeds this.
     */
    maxListHeight: Dp = 208.dp,
) {
    // When chat is disabled nothing is drawn, not even the background panel.
    if (status is ChatStatus.Disabled) return
    val statusText =
        when (status) {
            ChatStatus.Connecting -> "Connecting to chat…"
            is ChatStatus.Reconnecting -> "Reconnecting to chat… #${status.attempt}"
            ChatStatus.NotFound -> "Chat channel not found"
            is ChatStatus.Unavailable ->
                if (status.credentialIssue) "Chat unavailable — check API key/URL" else "Chat unavailable"
            else -> null
        }

    // The styles are scaled once per composition and shared by every line.
    val scaledBody = scaled(MaterialTheme.typography.bodySmall, textScale)
    val scaledNotice = scaled(MaterialTheme.typography.labelSmall, textScale)

    // Translucent rounded panel holding the status line and the message list.
    Column(
        modifier =
            modifier
                .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // With no messages the panel shows only the status, or a waiting line, and never creates
        // the list.
        if (messages.isEmpty()) {
            Text(
                text = statusText ?: "Waiting for chat…",
                color = Color.White,
                style = scaledBody,
            )
            return@Column
        }
        // Once messages exist, the status is shown above them in amber.
        if (statusText != null) {
            Text(text = statusText, color = Color(0xFFFFC107), style = scaledBody)
        }

        // Height-capped list: once it grows beyond [maxListHeight] it scrolls.
        // The view is pinned to the newest message whenever the list changes.
        val listState = rememberLazyListState()
        // Dividers are skipped so that only a real message counts as the latest.
        val latestMessage = messages.lastOrNull { !it.isDivider }
        // Re-pins on a new latest non-divider message, on trimming from the front (first id
        // changes) or on any count change, so a trailing divider still triggers a scroll through
        // the size key.
        LaunchedEffect(latestMessage?.id, messages.firstOrNull()?.id, messages.size) {
            if (messages.isNotEmpty()) {
                listState.scrollToItem(messages.lastIndex)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxListHeight),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Lazy list keys must be unique, so the divider flag is part of the key; this keeps a
            // divider and a message with the same platform and id from colliding.
            val stableKey: (ChatMessage) -> String = { "${it.isDivider}:${it.platform}:${it.id}" }
            items(
                count = messages.size,
                key = ChatItemKey(stableKey, messages),
                contentType = ChatItemContentType(ChatItemNullContentType, messages),
            ) { index ->
                ChatOverlayItem(
                    scope = this,
                    index = index,
                    items = messages,
                    bodyStyle = scaledBody,
                    dividerStyle = scaledNotice,
                    emoteImages = emoteImages,
                    hideEmotes = hideEmotes,
                    hideEmojis = hideEmojis,
                    showTimestamps = showTimestamps,
                    showBadges = showBadges,
                    cascadeAnimation = cascadeAnimation,
                    newlyArrivedKeys = newlyArrivedKeys,
                )
            }
        }
    }
}

/**
 * Draws one of three row kinds: a divider, a stream event, or a normal chat message with prefix
 * and body.
 */
@Composable
internal fun ChatLine(
    message: ChatMessage,
    style: TextStyle,
    noticeStyle: TextStyle,
    emoteImages: Boolean,
    hideEmotes: Boolean,
    hideEmojis: Boolean,
    showTimestamps: Boolean,
    showBadges: Boolean,
    modifier: Modifier = Modifier,
    animateEntrance: Boolean = false,
) {
    // Remembered per message id, so the start values are fixed the first time the line composes. A
    // later change to animateEntrance never resets them, and lines that scroll back into view
    // don't replay.
    val entranceOffsetProgress =
        remember(message.id) { Animatable(if (animateEntrance) 1f else 0f) }
    val entranceAlpha =
        remember(message.id) { Animatable(if (animateEntrance) 0f else 1f) }
    LaunchedEffect(message.id) {
        if (animateEntrance) {
            // Two child coroutines, so the slide and the fade run at the same time rather than one
            // after the other.
            launch { animateEntranceOffset(entranceOffsetProgress) }
            launch { animateEntranceAlpha(entranceAlpha) }
        }
    }
    val entranceModifier =
        Modifier.graphicsLayer {
            // The state is read inside the layer block, so each frame updates only the layer.
            // Example: a 300px-wide line starts 60px to the right and slides to 0 while fading in.
            translationX = entranceOffsetProgress.value * size.width * 0.2f
            alpha = entranceAlpha.value
        }.then(modifier)

    // A divider shows only its content between rules, with no prefix, badges or emotes.
    if (message.isDivider) {
        Text(
            text = "─── ${message.content} ───",
            color = Color.White.copy(alpha = 0.6f),
            style = noticeStyle,
            modifier = entranceModifier,
        )
        return
    }

    // Measured width/height ratios of loaded emotes, keyed by emote id, so each
    // inline slot can be resized to the emote's real shape.
    val emoteAspects = remember(message.id) { mutableStateMapOf<String, Float>() }

    // Emote images are used only when enabled and emotes aren't hidden.
    val emoteSegments = if (emoteImages && !hideEmotes) {
        message.segments.filterIsInstance<ChatSegment.Emote>()
    } else {
        emptyList()
    }

    // Stream-event row: the event emoji followed by an event-colored body.
    val event = message.event
    // Event rows show no sender name or badges, and emoji hiding is not applied to them.
    if (event != null) {
        val eventContent = mutableMapOf<String, InlineTextContent>()
        eventContent[platformBadgeInlineKey(message.platform)] = platformBadgeInlineContent(message.platform)
        emoteSegments.forEach { emote ->
            eventContent[inlineKey(emote)] =
                emoteInlineContent(
                    emote = emote,
                    platform = message.platform,
                    blockStyle = style,
                    aspect = emoteAspects[emote.id],
                    onAspect = { ratio -> emoteAspects[emote.id] = ratio },
                )
        }
        val eventText =
            buildAnnotatedString {
                // The platform badge is a placeholder; its alternate text is the platform's badge
                // string.
                appendInlineContent(platformBadgeInlineKey(message.platform), message.platform.badge)
                append(" ")
                if (showTimestamps) message.time?.let {
                    withStyle(SpanStyle(color = Color.White.copy(alpha = 0.45f))) { append("$it ") }
                }
                withStyle(SpanStyle(color = Color.White)) {
                    append("${event.emoji} ")
                }
                withStyle(
                    SpanStyle(color = Color(event.argb), fontWeight = FontWeight.SemiBold),
                ) {
                    // The event text takes the event colour as a whole, overriding the per-segment
                    // white used in chat rows.
                    if (hideEmotes) {
                        // Text-only mode keeps real chat text visible, but drops text that came from emotes.
                        val eventTextSegments = message.segments.filterIsInstance<ChatSegment.Text>().filterNot { it.fromEmote }
                        append(
                            eventTextSegments.mapIndexed { index, segment ->
                                if (index == eventTextSegments.lastIndex && segment.isAttachmentSeparator) {
                                    // A trailing attachment separator loses its colon and any
                                    // whitespace after it. For example, "photo: " becomes "photo",
                                    // so the row doesn't end on a dangling colon.
                                    segment.text.replace(ATTACHMENT_SEPARATOR_SUFFIX, "")
                                } else {
                                    segment.text
                                }
                            }.joinToString("")
                                .replace(HIDE_EMOTES_WS, " ")
                                .trim(),
                        )
                    } else if (emoteSegments.isEmpty()) {
                        // Without emote images the stored content is used, so emote names appear
                        // as plain text.
                        append(message.content)
                    } else {
                        // Keep text and emotes in the order they were written.
                        message.segments.forEach { segment ->
                            when (segment) {
                                is ChatSegment.Text -> append(segment.text)
                                is ChatSegment.Emote -> appendInlineContent(inlineKey(segment), segment.name)
                            }
                        }
                    }
                }
            }
        // Every span sets its own colour, so the Text's colour is left unspecified.
        Text(
            text = eventText,
            color = Color.Unspecified,
            style = style,
            modifier = entranceModifier,
            inlineContent = eventContent,
        )
        return
    }

    // The colour is parsed only when colorHex changes. Null, blank or unparseable values use the
    // default blue.
    val senderColor = remember(message.colorHex) { parseColor(message.colorHex) ?: Color(0xFF8AB4F8) }
    // Badges are shown only when the badge toggle is on; an empty list also
    // drops their inline-content slots.
    val badges = if (showBadges) message.badges else emptyList()
    // One InlineTextContent entry per distinct id referenced in the row:
    // the platform logo, each badge and each emote.
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    // Registered on every row because the prefix always begins with the platform logo.
    inlineContent[platformBadgeInlineKey(message.platform)] = platformBadgeInlineContent(message.platform)
    badges.forEachIndexed { index, badge ->
        inlineContent[inlineKey(badge, index)] = badgeInlineContent(badge, platform = message.platform)
    }
    emoteSegments.forEach { emote ->
        inlineContent[inlineKey(emote)] =
            emoteInlineContent(
                emote = emote,
                platform = message.platform,
                blockStyle = style,
                aspect = emoteAspects[emote.id],
                onAspect = { ratio -> emoteAspects[emote.id] = ratio },
            )
    }

    // Build the chat row's content as a lambda so the removed-message strikethrough
    // can wrap it in a SpanStyle without duplicating the block.
    val appendContent: AnnotatedString.Builder.() -> Unit =
        remember(message, senderColor, showTimestamps, badges, hideEmotes, hideEmojis, emoteSegments) {
            {
                // The prefix's badge keys and the map entries above are both built from the same
                // filtered badges list.
                appendChatPrefix(
                    msg = message,
                    nameColor = senderColor,
                    showTimestamps = showTimestamps,
                    badges = badges,
                )
                if (hideEmotes) {
                    // Text-only mode keeps real chat text visible, but drops text that came from emotes.
                    withStyle(SpanStyle(color = Color.White)) {
                        // Emojis are stripped before whitespace is collapsed and trimmed, so a
                        // removed emoji leaves no double or edge space.
                        val plainText = message.segments.filterIsInstance<ChatSegment.Text>()
                            .filterNot { it.fromEmote }
                            .joinToString("") { it.text }
                            .let { if (hideEmojis) stripEmojis(it) else it }
                        append(plainText.replace(HIDE_EMOTES_WS, " ").trim())
                    }
                } else if (emoteSegments.isEmpty()) {
                    withStyle(SpanStyle(color = Color.White)) {
                        // Without emoji hiding the content goes in verbatim, including its
                        // original whitespace.
                        append(if (hideEmojis) stripEmojis(message.content).replace(HIDE_EMOTES_WS, " ").trim() else message.content)
                    }
                } else {
                    message.segments.forEach { segment ->
                        when (segment) {
                            is ChatSegment.Text ->
                                withStyle(SpanStyle(color = Color.White)) {
                                    // Mixed segments are collapsed but not trimmed, so the spaces
                                    // between text and neighbouring emotes are kept.
                                    append(if (hideEmojis) stripEmojis(segment.text).replace(HIDE_EMOTES_WS, " ") else segment.text)
                                }
                            is ChatSegment.Emote -> appendInlineContent(inlineKey(segment), segment.name)
                        }
                    }
                }
            }
        }

    // The removed state is checked outside the remembered lambda, so it can wrap the lambda's
    // output.
    val text = buildAnnotatedString {
        val removed = message.removed
        if (removed != null) {
            // The strikethrough covers the whole row, including the timestamp, badges and name.
            // The removal tag is appended outside it so it stays readable.
            withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { appendContent() }
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.6f))) { append(" ${removed.tag}") }
        } else {
            appendContent()
        }
    }

    Text(
        text = text,
        color = Color.Unspecified,
        style = style,
        inlineContent = inlineContent,
        modifier = entranceModifier,
        // Long messages wrap, up to four lines, then ellipsize.
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Appends the platform logo, optional timestamp, badge placeholders and the coloured (or 7TV
 * painted) sender name, then two spaces before the body.
 */
private fun AnnotatedString.Builder.appendChatPrefix(
    msg: ChatMessage,
    nameColor: Color,
    showTimestamps: Boolean,
    badges: List<ChatBadge>,
) {
    appendInlineContent(platformBadgeInlineKey(msg.platform), msg.platform.badge)
    append(" ")
    if (showTimestamps) {
        msg.time?.let {
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.45f))) { append("$it ") }
        }
    }
    // The index must match the key registered in the inlineContent map for this badge. Otherwise
    // the placeholder has no content to draw.
    badges.forEachIndexed { index, badge ->
        appendInlineContent(inlineKey(badge, index), alternateText = badge.label)
        append(" ")
    }
    // A paint draws the name with its brush (the plain colour when it has none) and its first shadow.
    val brush = msg.paint?.let { sevenTvBrush(it) }
    val shadow = msg.paint?.shadows?.firstOrNull()?.let {
        Shadow(Color(sevenTvColorFromInt(it.color)), Offset(it.xOffset.toFloat(), it.yOffset.toFloat()), it.radius.toFloat())
    }
    val nameStyle = if (brush != null) {
        SpanStyle(brush = brush, fontWeight = FontWeight.SemiBold, shadow = shadow)
    } else {
        SpanStyle(color = nameColor, fontWeight = FontWeight.SemiBold, shadow = shadow)
    }
    withStyle(nameStyle) { append(msg.sender) }
    append("  ")
}

/**
 * The brush of a 7TV paint: its gradient laid out as CSS lays it over the name, or an image paint's
 * flat colour (null when it has none).
 */
private fun sevenTvBrush(style: SevenTvPaintStyle): Brush? = when (style) {
    is SevenTvPaintStyle.Image -> style.fallbackColorArgb?.let { SolidColor(Color(it)) }
    is SevenTvPaintStyle.Gradient -> object : ShaderBrush() {
        val colors = style.stops.map { Color(sevenTvColorFromInt(it.color)) }
        val stops = style.stops.map { it.at.toFloat() }
        val tileMode = if (style.repeat) TileMode.Repeated else TileMode.Clamp

        override fun createShader(size: Size): Shader = if (style.radial) {
            // Farthest-corner size; an ellipse is the circle through the corners squeezed to the
            // height.
            val ellipse = style.shape == SevenTvRadialShape.ELLIPSE
            val radius = if (ellipse) size.width / sqrt(2f) else hypot(size.width, size.height) / 2f
            RadialGradientShader(size.center, radius.coerceAtLeast(1f), colors, stops, tileMode).apply {
                if (ellipse && size.width > 0f) {
                    setLocalMatrix(android.graphics.Matrix().apply { setScale(1f, size.height / size.width, size.center.x, size.center.y) })
                }
            }
        } else {
            // 0° runs bottom to top and 90° left to right; the line is long enough that the
            // corners reach the first and last stops.
            val rad = Math.toRadians(style.angleDeg)
            val dir = Offset(sin(rad).toFloat(), -cos(rad).toFloat())
            val half = (abs(size.width * dir.x) + abs(size.height * dir.y)) / 2f
            LinearGradientShader(size.center - dir * half, size.center + dir * half, colors, stops, tileMode)
        }
    }
}

// Inline key for the platform logo, one per platform.
private fun platformBadgeInlineKey(platform: ChatPlatform): String = "platform:$platform"

/**
 * The size is in em so the logo scales with textScale along with the text.
 */
private fun platformBadgeInlineContent(platform: ChatPlatform): InlineTextContent =
    InlineTextContent(
        placeholder = Placeholder(PLATFORM_BADGE_EM.em, PLATFORM_BADGE_EM.em, PlaceholderVerticalAlign.Center),
    ) {
        Image(
            painter = painterResource(platformLogoRes(platform)),
            contentDescription = platformLabel(platform),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }

private fun parseColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    // parseColor throws on strings it can't parse; runCatching turns that into null so the caller
    // can fall back to the default blue.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
}

// Inline-content key of an emote, by its id.
private fun inlineKey(emote: ChatSegment.Emote): String = "emote:${emote.id}"

// Index + type so two badges of the same type on one message still get
// distinct inline-content entries.
private fun inlineKey(
    badge: ChatBadge,
    index: Int,
): String = "badge:$index:${badge.type}"

// Inline chat badge: the badge's remote image if it has one, otherwise a
// bundled Kick badge icon for the type, otherwise the text chip. While a
// remote image loads or after it fails, the icon/chip is shown instead.
private fun badgeInlineContent(
    badge: ChatBadge,
    platform: ChatPlatform,
): InlineTextContent =
    InlineTextContent(
        // Centered like the platform badge so the circular icon sits on the
        // text midline.
        placeholder = Placeholder(BADGE_EM.em, BADGE_EM.em, PlaceholderVerticalAlign.Center),
    ) {
        // Null means there is no bundled icon for this type on this platform, so the text chip is
        // used.
        val badgeIconRes = kickBadgeIconRes(badge.type, platform)
        val chip: @Composable () -> Unit = {
            if (badgeIconRes != null) {
                Image(
                    painter = painterResource(badgeIconRes),
                    contentDescription = badge.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                BadgeChipFallback(badge, platform)
            }
        }
        val badgeImageUrl = badge.imageUrl
        if (badgeImageUrl != null) {
            // The bundled icon or text chip fills the slot while the remote image loads and if it
            // fails.
            SubcomposeAsyncImage(
                model = badgeImageUrl,
                contentDescription = badge.label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                loading = { chip() },
                error = { chip() },
            )
        } else {
            chip()
        }
    }

// The text chip a badge degrades to when no artwork is available. Shows the
// badge's first letter on a per-type colour.
@Composable
private fun BadgeChipFallback(
    badge: ChatBadge,
    platform: ChatPlatform,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(badgeChipColor(badge.type, platform)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = badge.label.take(1).uppercase(),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Chip colour: per-type colours for Kick badges, neutral otherwise.
private fun badgeChipColor(
    type: String,
    platform: ChatPlatform,
): Color {
    return if (platform == ChatPlatform.KICK) {
        // Matching is case-insensitive; unknown types get the same neutral tint as other
        // platforms.
        when (type.lowercase()) {
            "broadcaster" -> Color(0xFFE91916)
            "moderator" -> Color(0xFF00C7AC)
            "vip" -> Color(0xFFE005B9)
            "og" -> Color(0xFFFFA000)
            "founder" -> Color(0xFF9146FF)
            "subscriber" -> Color(0xFF53FC18)
            "sub_gifter" -> Color(0xFF53FC18)
            "verified" -> Color(0xFF1DA1F2)
            "bot" -> Color(0xFF00C7FF)
            else -> Color(0xFF8AB4F8)
        }
    } else {
        Color(0xFF8AB4F8) // neutral tint
    }
}

// Sizes of inline slots, in `em`. Emotes render at a fixed height with a
// width clamped between the min and max.
private const val BADGE_EM = 1.1f
private const val EMOTE_HEIGHT_EM = 1.5f
private const val EMOTE_MIN_WIDTH_EM = 1.5f
private const val EMOTE_MAX_WIDTH_EM = 4.5f
private const val PLATFORM_BADGE_EM = 1.1f
/**
 * Used to collapse any run of whitespace, including newlines, to a single space.
 */
private val HIDE_EMOTES_WS = Regex("\\s+")
private val ATTACHMENT_SEPARATOR_SUFFIX = Regex(":\\s*$")

// Slot width for an emote: the minimum until its aspect ratio is known, then
// height × ratio, clamped.
private fun emoteWidthEm(aspect: Float?): Float =
    if (aspect == null) {
        // Until the image loads, the slot is square (1.5em × 1.5em). Example: ratio 2 gives 3em,
        // ratio 5 clamps to 4.5em and ratio 0.5 clamps to 1.5em.
        EMOTE_MIN_WIDTH_EM
    } else {
        (aspect * EMOTE_HEIGHT_EM).coerceIn(EMOTE_MIN_WIDTH_EM, EMOTE_MAX_WIDTH_EM)
    }

// One inline emote image. While loading or after a failure it shows the
// emote's name as text; on success it reports the decoded aspect ratio via
// `onAspect` so the slot can be resized.
private fun emoteInlineContent(
    emote: ChatSegment.Emote,
    platform: ChatPlatform,
    // The chat block's base text style, used for the loading/error fallback
    // so an emote that hasn't loaded (or fails) renders its name styled like
    // the chat body. Once the image loads the fallback is replaced.
    blockStyle: TextStyle,
    aspect: Float?,
    onAspect: (Float) -> Unit,
): InlineTextContent =
    InlineTextContent(
        placeholder =
            Placeholder(
                emoteWidthEm(aspect).em,
                EMOTE_HEIGHT_EM.em,
                PlaceholderVerticalAlign.Center,
            ),
    ) { alt ->
        val url = emoteUrl(emote.id, platform)
        // Only a decoded image with a usable intrinsic size reports a ratio; the slot keeps its
        // current width otherwise.
        val onSuccess: (AsyncImagePainter.State.Success) -> Unit = remember(onAspect) {
            { success ->
                val intrinsic = success.painter.intrinsicSize
                // Painters without an intrinsic size report Size.Unspecified. The zero checks keep
                // the ratio from becoming NaN or infinite.
                if (intrinsic != Size.Unspecified && intrinsic.width > 0f && intrinsic.height > 0f) {
                    // Writing into the remembered map recomposes the line, which rebuilds the
                    // placeholder at the emote's real width.
                    onAspect(intrinsic.width / intrinsic.height)
                }
            }
        }
        SubcomposeAsyncImage(
            model = url,
            contentDescription = alt,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            loading = { EmoteTextFallback(name = alt, blockStyle = blockStyle) },
            error = { EmoteTextFallback(name = alt, blockStyle = blockStyle) },
            onSuccess = onSuccess,
        )
    }

// The emote's name as plain text, styled like the chat body (`blockStyle`), for
// a slot whose image hasn't loaded yet or failed.
@Composable
private fun EmoteTextFallback(
    name: String,
    blockStyle: TextStyle,
) {
    // One line with no wrapping, so a long name ellipsizes inside the fixed slot instead of
    // overflowing it.
    Text(
        text = name,
        color = Color.White,
        style = blockStyle,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

// Scale a text style's font size by a multiplier, preserving every other
// property. The lineHeight scales too so wrapped multi-line chat keeps
// consistent spacing.
private fun scaled(
    style: TextStyle,
    factor: Float,
): TextStyle {
    // At factor 1 the same style instance is returned unchanged.
    if (factor == 1f) return style
    return style.copy(
        fontSize = style.fontSize.scaleSp(factor),
        lineHeight = style.lineHeight.scaleSp(factor),
    )
}

private fun TextUnit.scaleSp(factor: Float): TextUnit {
    // An unspecified size stays unspecified, so the theme's default line height still applies. The
    // result is always in sp. Example: 12sp at factor 1.5 gives 18sp.
    if (isUnspecified) return this
    return (value * factor).sp
}
