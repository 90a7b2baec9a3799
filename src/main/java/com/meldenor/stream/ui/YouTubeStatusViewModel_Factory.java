/*
 * Builds YouTubeStatusViewModel for the dependency-injection graph from a settings-store provider
 * and a video-info-client provider. create captures both, and each get() resolves them once and
 * hands them to newInstance, which constructs the view model.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class YouTubeStatusViewModel_Factory implements Factory<YouTubeStatusViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<YouTubeVideoInfoClient> videoInfoClientProvider;

  private YouTubeStatusViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<YouTubeVideoInfoClient> videoInfoClientProvider) {
    this.storeProvider = storeProvider;
    this.videoInfoClientProvider = videoInfoClientProvider;
  }

  @Override
  public YouTubeStatusViewModel get() {
    // A new view model is built on every call. Whether the store and client are shared between
    // calls depends on how their providers were bound.
    return newInstance(storeProvider.get(), videoInfoClientProvider.get());
  }

  public static YouTubeStatusViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<YouTubeVideoInfoClient> videoInfoClientProvider) {
    return new YouTubeStatusViewModel_Factory(storeProvider, videoInfoClientProvider);
  }

  public static YouTubeStatusViewModel newInstance(AppSettingsStore store,
      YouTubeVideoInfoClient videoInfoClient) {
    return new YouTubeStatusViewModel(store, videoInfoClient);
  }
}
