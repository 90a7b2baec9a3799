/*
 * Fills five dependency fields of an existing StreamingService: stream controller, device stats
 * monitor, audio and visual web source hosts, and settings store. injectMembers asks each provider
 * once per call and passes the value to a public static setter that writes the field directly.
 * Those fields must therefore stay reachable from this package, and each setter can also be used
 * alone to set one field.
 */
package com.meldenor.stream.service;

import com.meldenor.stream.core.devicestats.DeviceStatsMonitor;
import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost;
import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.websource.VisualWebSourceHost;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class StreamingService_MembersInjector implements MembersInjector<StreamingService> {
  private final Provider<StreamController> streamControllerProvider;

  private final Provider<DeviceStatsMonitor> deviceStatsMonitorProvider;

  private final Provider<AudioWebSourceHost> audioWebSourceHostProvider;

  private final Provider<VisualWebSourceHost> visualWebSourceHostProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  /**
   * The constructor is private, so create() is the only way in. The providers are held as given
   * and are not asked for anything until injectMembers runs.
   */
  private StreamingService_MembersInjector(Provider<StreamController> streamControllerProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider) {
    this.streamControllerProvider = streamControllerProvider;
    this.deviceStatsMonitorProvider = deviceStatsMonitorProvider;
    this.audioWebSourceHostProvider = audioWebSourceHostProvider;
    this.visualWebSourceHostProvider = visualWebSourceHostProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
  }

  @Override
  public void injectMembers(StreamingService instance) {
    // The fields are set in this fixed order. A provider that throws leaves the earlier fields set
    // and the later ones unchanged, and nothing here checks the values for null.
    injectStreamController(instance, streamControllerProvider.get());
    injectDeviceStatsMonitor(instance, deviceStatsMonitorProvider.get());
    injectAudioWebSourceHost(instance, audioWebSourceHostProvider.get());
    injectVisualWebSourceHost(instance, visualWebSourceHostProvider.get());
    injectAppSettingsStore(instance, appSettingsStoreProvider.get());
  }

  public static MembersInjector<StreamingService> create(
      Provider<StreamController> streamControllerProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider) {
    return new StreamingService_MembersInjector(streamControllerProvider, deviceStatsMonitorProvider, audioWebSourceHostProvider, visualWebSourceHostProvider, appSettingsStoreProvider);
  }

  public static void injectStreamController(StreamingService instance,
      StreamController streamController) {
    instance.streamController = streamController;
  }

  public static void injectDeviceStatsMonitor(StreamingService instance,
      DeviceStatsMonitor deviceStatsMonitor) {
    instance.deviceStatsMonitor = deviceStatsMonitor;
  }

  public static void injectAudioWebSourceHost(StreamingService instance,
      AudioWebSourceHost audioWebSourceHost) {
    instance.audioWebSourceHost = audioWebSourceHost;
  }

  public static void injectVisualWebSourceHost(StreamingService instance,
      VisualWebSourceHost visualWebSourceHost) {
    instance.visualWebSourceHost = visualWebSourceHost;
  }

  /**
   * Like the other setters, this overwrites any earlier value, so calling it after injectMembers
   * replaces the settings store held in the field.
   */
  public static void injectAppSettingsStore(StreamingService instance,
      AppSettingsStore appSettingsStore) {
    instance.appSettingsStore = appSettingsStore;
  }
}
