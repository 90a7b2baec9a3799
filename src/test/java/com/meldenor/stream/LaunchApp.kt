package com.meldenor.stream

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.setEglNoSurface
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app (MainActivity) under Robolectric, prints its semantics tree and, in Robolectric's
 * NATIVE graphics mode, saves a PNG. Excluded from the normal run (surefire <excludes>); start it with
 *   mvn -q test -Dtest=LaunchApp [-Drobolectric.graphicsMode=NATIVE] [-Dlaunch.grant=false] [-Dlaunch.png=target/screen.png]
 * The camera and microphone are granted first unless launch.grant=false, which shows the permission gate.
 * NATIVE needs librobolectric-nativeruntime, which 1.0.19 ships for x86_64 but not linux/aarch64: on Arm, tree only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        setEglNoSurface()
        if (System.getProperty("launch.grant") != "false") {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
        val png = File(System.getProperty("launch.png", "target/screenshots/MainActivity.png"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The main window first, then any dialog or popup over it.
            val roots = compose.onAllNodes(isRoot())
            println(roots.printToString(maxDepth = Int.MAX_VALUE))
            if (GraphicsMode.Mode.NATIVE.name != System.getProperty("robolectric.graphicsMode")) {
                println("no screenshot: run with -Drobolectric.graphicsMode=NATIVE (x86_64)")
                return
            }
            val bitmap = roots[0].captureToImage().asAndroidBitmap()
            png.absoluteFile.parentFile.mkdirs()
            png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        }
    }
}
