package com.meldenor.stream.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.meldenor.stream.core.chat.ChatMessage

/**
 * Renders the chat row at [index]. Placement and entrance animations are only
 * used when [cascadeAnimation] is on; the entrance runs only for non-divider
 * messages whose key is in [newlyArrivedKeys].
 */
@Composable
internal fun ChatOverlayItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ChatMessage>,
    bodyStyle: TextStyle,
    dividerStyle: TextStyle,
    emoteImages: Boolean,
    hideEmotes: Boolean,
    hideEmojis: Boolean,
    showTimestamps: Boolean,
    showBadges: Boolean,
    cascadeAnimation: Boolean,
    newlyArrivedKeys: Set<String>,
) {
    val msg = items[index]
    // Keys in newlyArrivedKeys must use this same "divider:platform:id" form. The leading divider
    // flag keeps a divider from matching a message with the same platform and id.
    val msgKey = "${msg.isDivider}:${msg.platform}:${msg.id}"
    // With cascadeAnimation off, rows neither animate placement changes nor play the entrance.
    ChatLine(
        message = msg,
        style = bodyStyle,
        noticeStyle = dividerStyle,
        emoteImages = emoteImages,
        hideEmotes = hideEmotes,
        hideEmojis = hideEmojis,
        showTimestamps = showTimestamps,
        showBadges = showBadges,
        modifier = if (cascadeAnimation) with(scope) { Modifier.animateItem() } else Modifier,
        animateEntrance = cascadeAnimation &&
            !msg.isDivider &&
            msgKey in newlyArrivedKeys,
    )
}
