package com.meldenor.stream.overlay;

import android.content.Context;

import com.meldenor.stream.core.devicestats.DeviceStatsMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DeviceStatsModule_ProvideDeviceStatsMonitorFactory implements Factory<DeviceStatsMonitor> {
  private final Provider<Context> contextProvider;

  private DeviceStatsModule_ProvideDeviceStatsMonitorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceStatsMonitor get() {
    // Nothing is cached here; every get() resolves Context and calls the module method again.
    return provideDeviceStatsMonitor(contextProvider.get());
  }

  public static DeviceStatsModule_ProvideDeviceStatsMonitorFactory create(
      Provider<Context> contextProvider) {
    return new DeviceStatsModule_ProvideDeviceStatsMonitorFactory(contextProvider);
  }

  /**
   * Calls the module's provides method and throws if it returns null, so no injection site ever
   * receives a null DeviceStatsMonitor.
   */
  public static DeviceStatsMonitor provideDeviceStatsMonitor(Context context) {
    return Preconditions.checkNotNullFromProvides(DeviceStatsModule.INSTANCE.provideDeviceStatsMonitor(context));
  }
}
