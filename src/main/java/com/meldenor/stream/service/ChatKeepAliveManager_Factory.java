/*
 * Builds ChatKeepAliveManager objects for Dagger from a context provider and a settings store
 * provider. get() asks the context provider first and the settings provider second, then passes
 * both to newInstance, which calls the constructor.
 */
package com.meldenor.stream.service;

import android.content.Context;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatKeepAliveManager_Factory implements Factory<ChatKeepAliveManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  private ChatKeepAliveManager_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
  }

  @Override
  public ChatKeepAliveManager get() {
    // Nothing is cached here, so each call builds a new manager from whatever the two providers
    // return at that moment.
    return newInstance(contextProvider.get(), appSettingsStoreProvider.get());
  }

  public static ChatKeepAliveManager_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider) {
    return new ChatKeepAliveManager_Factory(contextProvider, appSettingsStoreProvider);
  }

  public static ChatKeepAliveManager newInstance(Context context,
      AppSettingsStore appSettingsStore) {
    return new ChatKeepAliveManager(context, appSettingsStore);
  }
}
