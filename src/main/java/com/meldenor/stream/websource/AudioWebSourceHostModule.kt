/*
 * Provides the single app-wide AudioWebSourceHost. It is given the web sources from the settings
 * store, a notification description built from the app's string and drawable resources, and a
 * StreamAudioServiceController that routes the host's start and stop requests to StreamingService.
 */
package com.meldenor.stream.websource

import android.content.Context

import com.meldenor.stream.MainActivity
import com.meldenor.stream.R
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.settings.AppSettingsStore

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AudioWebSourceHostModule {
    @Provides
    @Singleton
    fun provideAudioWebSourceHost(
        @ApplicationContext context: Context,
        appSettingsStore: AppSettingsStore,
    ): AudioWebSourceHost = AudioWebSourceHost(
        context = context,
        audioSources = appSettingsStore.webSources,
        notificationConfig = AudioWebSourceNotificationConfig(
            contentIntentActivity = MainActivity::class.java,
            iconResId = R.drawable.ic_notification_broadcast,
            title = context.getString(R.string.app_name),
            contentText = context.getString(R.string.audio_web_source_notification_text),
            exitActionIconResId = R.drawable.ic_notification_exit,
            exitActionTitle = context.getString(R.string.notification_action_exit),
            onExit = {},
        ),
        serviceController = StreamAudioServiceController(),
    )
}
