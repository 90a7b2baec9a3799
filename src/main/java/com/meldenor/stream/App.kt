package com.meldenor.stream

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

// No Hilt Gradle plugin here: the annotation names the base class and the app extends the generated one.
@HiltAndroidApp(Application::class)
class App : Hilt_App()
