/*
 * Registers with Hilt a provider that builds a DeviceStatsMonitor from the application context, so
 * every injection point shares one app-wide monitor.
 */
package com.meldenor.stream.overlay

import android.content.Context
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DeviceStatsModule {
    /**
     * Using the application context avoids holding on to any single Activity.
     */
    @Provides
    @Singleton
    fun provideDeviceStatsMonitor(
        @ApplicationContext context: Context,
    ): DeviceStatsMonitor = DeviceStatsMonitor(context)
}
