/*
 * Robolectric smoke test that the running application object is the app's own App class and that
 * each listed chat badge and platform logo drawable resolves through its module's R class.
 */
package com.meldenor.stream

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.meldenor.stream.core.chat.R as ChatR
import com.meldenor.stream.core.platformlogos.R as LogosR

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun applicationStartsAndPinnedDrawablesLoadByTheirIds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // ApplicationProvider returns whatever application Robolectric created, so this fails when
        // that is not App.
        assertTrue(app is App)
        val ids = listOf(
            ChatR.drawable.ic_kick_badge_bot, ChatR.drawable.ic_kick_badge_broadcaster, ChatR.drawable.ic_kick_badge_founder,
            ChatR.drawable.ic_kick_badge_moderator, ChatR.drawable.ic_kick_badge_og, ChatR.drawable.ic_kick_badge_sidekick,
            ChatR.drawable.ic_kick_badge_sub_gifter, ChatR.drawable.ic_kick_badge_subscriber,
            ChatR.drawable.ic_kick_badge_verified, ChatR.drawable.ic_kick_badge_vip,
            LogosR.drawable.ic_platform_kick, LogosR.drawable.ic_platform_rumble,
            LogosR.drawable.ic_platform_twitch, LogosR.drawable.ic_platform_youtube,
        )
        // The id goes into the failure message, so a failing run names the drawable that came back
        // null.
        ids.forEach { id -> assertNotNull("drawable $id", app.getDrawable(id) as Drawable?) }
    }
}
