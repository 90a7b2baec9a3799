/*
 * Hilt module installed in the singleton component that binds CameraRepository to
 * CameraRepositoryImpl and provides the system CameraManager, obtained from the application
 * context, for anything that injects either.
 */
package com.meldenor.stream.core.camera

import android.content.Context
import android.hardware.camera2.CameraManager
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class CameraModule {

    @Binds
    abstract fun bindCameraRepository(impl: CameraRepositoryImpl): CameraRepository

    companion object {
        @Provides
        fun provideCameraManager(@ApplicationContext context: Context): CameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
}
