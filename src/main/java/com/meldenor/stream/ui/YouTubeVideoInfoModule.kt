/*
 * Provides the one app-wide YouTubeVideoInfoClient, built on its own new OkHttpClient with the
 * default Data API base URL.
 */
package com.meldenor.stream.ui

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object YouTubeVideoInfoModule {
    @Provides
    @Singleton
    fun provideYouTubeVideoInfoClient(): YouTubeVideoInfoClient = YouTubeVideoInfoClient(OkHttpClient())
}
