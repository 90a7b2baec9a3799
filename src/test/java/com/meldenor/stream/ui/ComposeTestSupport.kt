package com.meldenor.stream.ui

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The app's manifest has no bare ComponentActivity for createAndroidComposeRule to launch, so
 * Robolectric's package manager is told of one first (outer rule of a RuleChain).
 */
object DeclareComponentActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * Waits up to 5 s for [condition]: view model writes come back to the main looper from the
 * DataStore's and the IO threads, so the looper is run between checks.
 */
fun ComposeTestRule.waitForWrites(condition: suspend () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!runBlocking { condition() }) {
        check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    waitForIdle()
}
