/*
 * Tells Hilt to build the app's StreamController as one StreamEngine on the application context.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object StreamingModule {
    /**
     * Singleton, so every injection point shares one engine and its running stream.
     */
    @Provides
    @Singleton
    fun provideStreamController(@ApplicationContext context: Context): StreamController = StreamEngine(context)
}
