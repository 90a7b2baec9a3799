/*
 * Wires the Twitch layer into the Hilt singleton graph. Binds bind the auth gate and token store
 * interfaces to their implementations, and provider methods build separate OkHttp clients for GET
 * and form-POST traffic.
 */
package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.settings.AppSettingsStore
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
abstract class TwitchModule {
    @Binds abstract fun bindTwitchAuthGate(impl: TwitchAuth): TwitchAuthGate

    @Binds abstract fun bindTwitchTokenStore(impl: AppSettingsStore): TwitchTokenStore

    companion object {
        /**
         * Each client gets its own OkHttpClient with a 15-second call timeout on the whole call.
         */
        @Provides
        @Singleton
        fun provideTwitchHttpClient(): HttpClient =
            OkHttpGetClient(
                OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build(),
            )

        /**
         * A timeout throws inside executeOrNull, which then returns null.
         */
        @Provides
        @Singleton
        fun provideTwitchAuthHttpClient(): TwitchAuthHttp =
            OkHttpFormPostClient(
                OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build(),
            )
    }
}
