package com.meldenor.stream.ui;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Holds no state, so create() can hand out one shared instance.
 */
public final class YouTubeVideoInfoModule_ProvideYouTubeVideoInfoClientFactory implements Factory<YouTubeVideoInfoClient> {
  @Override
  public YouTubeVideoInfoClient get() {
    return provideYouTubeVideoInfoClient();
  }

  public static YouTubeVideoInfoModule_ProvideYouTubeVideoInfoClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static YouTubeVideoInfoClient provideYouTubeVideoInfoClient() {
    // Throws NullPointerException if the module method returns null, so null never reaches a view
    // model.
    return Preconditions.checkNotNullFromProvides(YouTubeVideoInfoModule.INSTANCE.provideYouTubeVideoInfoClient());
  }

  /**
   * Initialised on the first create() call, so the instance is built once, on demand, under JVM
   * class-init locking.
   */
  private static final class InstanceHolder {
    static final YouTubeVideoInfoModule_ProvideYouTubeVideoInfoClientFactory INSTANCE = new YouTubeVideoInfoModule_ProvideYouTubeVideoInfoClientFactory();
  }
}
