/*
 * Builds the one application-wide AppUpdater, an AndroidAppUpdater tied to the application
 * Context. Its fixed UpdaterConfig says where the update manifest is fetched from, which signing
 * certificate fingerprint is expected, and what version code, build epoch, version name and
 * user-agent product the running build reports.
 */
package com.meldenor.stream.update

import android.content.Context

import com.meldenor.stream.core.update.AndroidAppUpdater
import com.meldenor.stream.core.update.AppUpdater
import com.meldenor.stream.core.update.UpdaterConfig

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object UpdateModule {
    /**
     * Singleton scope means every consumer in the singleton component, including each
     * UpdateViewModel, shares this one updater instance and its config.
     */
    @Provides
    @Singleton
    fun provideAppUpdater(@ApplicationContext context: Context): AppUpdater = AndroidAppUpdater(
        context = context,
        config = UpdaterConfig(
            // Beta channel update manifest.
            manifestUrl = "https://updates.example/dl/stream-beta-manifest.json",
            // Expected SHA-256 fingerprint of the signing certificate.
            certSha256 = "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7",
            currentVersionCode = 29818082,
            currentBuildEpoch = 1789084978L,
            currentVersionName = "0.1.454-beta",
            userAgentProduct = "MeldeNor-Stream-Beta-Updater",
        ),
    )
}
