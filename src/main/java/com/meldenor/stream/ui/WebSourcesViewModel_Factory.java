/*
 * Builds WebSourcesViewModel instances for the dependency-injection graph. create wraps three
 * providers. Each get() then pulls one value from every provider and passes the three to
 * newInstance, which calls the view model constructor. The providers are the only state held, so
 * repeated get() calls each construct a separate view model.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.websourcehost.AudioWebSourceHost;
import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.websource.VisualWebSourceHost;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WebSourcesViewModel_Factory implements Factory<WebSourcesViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<VisualWebSourceHost> visualWebSourceHostProvider;

  private final Provider<AudioWebSourceHost> audioWebSourceHostProvider;

  /**
   * Private, so create is the only way to obtain a factory. The providers are stored unresolved,
   * so nothing is fetched until get() runs.
   */
  private WebSourcesViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider) {
    this.storeProvider = storeProvider;
    this.visualWebSourceHostProvider = visualWebSourceHostProvider;
    this.audioWebSourceHostProvider = audioWebSourceHostProvider;
  }

  @Override
  public WebSourcesViewModel get() {
    // Java evaluates these provider calls left to right. If a provider throws, the later providers
    // are not called and no view model is built.
    return newInstance(storeProvider.get(), visualWebSourceHostProvider.get(), audioWebSourceHostProvider.get());
  }

  public static WebSourcesViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider) {
    return new WebSourcesViewModel_Factory(storeProvider, visualWebSourceHostProvider, audioWebSourceHostProvider);
  }

  /**
   * Skips the providers entirely, so code that already holds the three dependencies can build the
   * view model directly.
   */
  public static WebSourcesViewModel newInstance(AppSettingsStore store,
      VisualWebSourceHost visualWebSourceHost, AudioWebSourceHost audioWebSourceHost) {
    return new WebSourcesViewModel(store, visualWebSourceHost, audioWebSourceHost);
  }
}
