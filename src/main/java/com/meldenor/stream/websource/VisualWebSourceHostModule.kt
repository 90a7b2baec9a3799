/*
 * Wires VisualWebSourceHost into the Hilt singleton graph, feeding it the stored web source list
 * and the compositor engine the holder publishes; the host still needs its bind call before it
 * follows either of them.
 */
package com.meldenor.stream.websource

import android.content.Context

import com.meldenor.stream.service.StreamingService
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.ui.CompositorEngineHolder

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Installed in SingletonComponent, so every injection site shares one host and with it one set of
 * WebViews and one audio duty flag.
 */
@Module
@InstallIn(SingletonComponent::class)
object VisualWebSourceHostModule {
    /**
     * Overlays go to the compositor engine the preview holds; unmuted pages play under
     * StreamingService's visual audio duty line.
     */
    @Provides
    @Singleton
    fun provideVisualWebSourceHost(
        @ApplicationContext context: Context,
        appSettingsStore: AppSettingsStore,
        compositorEngineHolder: CompositorEngineHolder,
    ): VisualWebSourceHost = VisualWebSourceHost(
        context = context,
        visualSources = appSettingsStore.webSources,
        engines = compositorEngineHolder.engine,
        setAudioDuty = { active -> StreamingService.setVisualAudioDuty(context, active) },
    )
}
