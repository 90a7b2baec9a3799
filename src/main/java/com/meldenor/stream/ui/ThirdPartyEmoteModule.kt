/*
 * Registers with Hilt's application-wide component a provider that builds a ThirdPartyEmoteFetcher
 * around a new OkHttpClient.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object ThirdPartyEmoteModule {
    @Provides
    @Singleton
    fun provideThirdPartyEmoteFetcher(): ThirdPartyEmoteFetcher =
        ThirdPartyEmoteFetcher(OkHttpClient())
}
