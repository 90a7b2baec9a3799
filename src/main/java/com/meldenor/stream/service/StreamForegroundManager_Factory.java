/*
 * Builds a StreamForegroundManager for Dagger by asking its one context provider on each get() and
 * passing the result through newInstance to the constructor, with no caching in between.
 */
package com.meldenor.stream.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StreamForegroundManager_Factory implements Factory<StreamForegroundManager> {
  private final Provider<Context> contextProvider;

  private StreamForegroundManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StreamForegroundManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to obtain the factory from outside.
   */
  public static StreamForegroundManager_Factory create(Provider<Context> contextProvider) {
    return new StreamForegroundManager_Factory(contextProvider);
  }

  public static StreamForegroundManager newInstance(Context context) {
    return new StreamForegroundManager(context);
  }
}
