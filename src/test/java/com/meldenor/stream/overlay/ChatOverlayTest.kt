/*
 * Renders ChatOverlay with Compose under Robolectric. It reads each message line's semantics text
 * to check how sender names are styled: a plain sender with colorHex gets a name span without a
 * brush, while a sender carrying a SevenTvPaintStyle gradient gets a brush on that span.
 */
package com.meldenor.stream.overlay

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SevenTvPaintStop
import com.meldenor.stream.core.chat.SevenTvPaintStyle
import com.meldenor.stream.core.chat.SevenTvRadialShape
import com.meldenor.stream.ui.DeclareComponentActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatOverlayTest {
    private val compose = createComposeRule()

    /**
     * RuleChain makes DeclareComponentActivity the outer rule, so it is applied before and
     * released after the compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeclareComponentActivity).around(compose)

    @Test
    fun messagesShowWithTheirSenderAndAPaintedNameIsDrawnWithItsBrush() {
        // Two stops at 0.0 and 1.0 form the gradient paint that should turn into a Brush.
        val paint = SevenTvPaintStyle.Gradient(
            false, false, 90.0, SevenTvRadialShape.CIRCLE,
            listOf(SevenTvPaintStop(0.0, 0xFF0000FF.toInt()), SevenTvPaintStop(1.0, 0x00FF00FF)), null, emptyList(),
        )
        compose.setContent {
            ChatOverlay(
                messages = listOf(
                    ChatMessage(id = "1", sender = "alice", content = "hello there", colorHex = "#FF8800"),
                    ChatMessage(id = "2", sender = "bob", content = "painted hi", platform = ChatPlatform.TWITCH, paint = paint),
                ),
                status = ChatStatus.Connected,
            )
        }
        // The style of the span that holds the sender's name, on the line that shows the message.
        fun nameStyle(sender: String, content: String) = compose.onNodeWithText(content, substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].single()
            .let { text -> text.spanStyles.first { text.text.substring(it.start, it.end) == sender }.item }
        // nameStyle throws unless exactly one text value holds the content and some span covers
        // exactly the sender's name, so a missing name span fails the test.
        assertNull(nameStyle("alice", "hello there").brush)
        assertNotNull(nameStyle("bob", "painted hi").brush)
    }
}
