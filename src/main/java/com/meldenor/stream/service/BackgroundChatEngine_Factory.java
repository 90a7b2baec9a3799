/*
 * Builds BackgroundChatEngine objects for Dagger from seven providers: context, settings store,
 * emote fetcher, Twitch auth and Helix clients, YouTube video info client and message journal. The
 * factory only stores the providers when it is created. Nothing is resolved until get() pulls one
 * value from each provider and hands them to newInstance, which passes them to the engine's
 * constructor in the same order.
 */
package com.meldenor.stream.service;

import android.content.Context;

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher;
import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.twitch.TwitchAuth;
import com.meldenor.stream.twitch.TwitchHelix;
import com.meldenor.stream.ui.ChatMessageJournal;
import com.meldenor.stream.ui.YouTubeVideoInfoClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackgroundChatEngine_Factory implements Factory<BackgroundChatEngine> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  private final Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider;

  private final Provider<TwitchAuth> twitchAuthProvider;

  private final Provider<TwitchHelix> twitchHelixProvider;

  private final Provider<YouTubeVideoInfoClient> youTubeVideoInfoClientProvider;

  private final Provider<ChatMessageJournal> chatMessageJournalProvider;

  /**
   * The constructor is private, so outside code gets a factory only through create(). The
   * providers are kept as given, with no null check.
   */
  private BackgroundChatEngine_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider,
      Provider<TwitchAuth> twitchAuthProvider, Provider<TwitchHelix> twitchHelixProvider,
      Provider<YouTubeVideoInfoClient> youTubeVideoInfoClientProvider,
      Provider<ChatMessageJournal> chatMessageJournalProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
    this.thirdPartyEmoteFetcherProvider = thirdPartyEmoteFetcherProvider;
    this.twitchAuthProvider = twitchAuthProvider;
    this.twitchHelixProvider = twitchHelixProvider;
    this.youTubeVideoInfoClientProvider = youTubeVideoInfoClientProvider;
    this.chatMessageJournalProvider = chatMessageJournalProvider;
  }

  @Override
  public BackgroundChatEngine get() {
    // Java evaluates the arguments left to right, so the providers are asked in field order. If
    // one throws, the later ones are not asked and no engine is built. The factory itself caches
    // nothing, so each call builds a new engine.
    return newInstance(contextProvider.get(), appSettingsStoreProvider.get(), thirdPartyEmoteFetcherProvider.get(), twitchAuthProvider.get(), twitchHelixProvider.get(), youTubeVideoInfoClientProvider.get(), chatMessageJournalProvider.get());
  }

  public static BackgroundChatEngine_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider,
      Provider<TwitchAuth> twitchAuthProvider, Provider<TwitchHelix> twitchHelixProvider,
      Provider<YouTubeVideoInfoClient> youTubeVideoInfoClientProvider,
      Provider<ChatMessageJournal> chatMessageJournalProvider) {
    return new BackgroundChatEngine_Factory(contextProvider, appSettingsStoreProvider, thirdPartyEmoteFetcherProvider, twitchAuthProvider, twitchHelixProvider, youTubeVideoInfoClientProvider, chatMessageJournalProvider);
  }

  /**
   * Static so that a caller who already holds the seven dependencies can build an engine without
   * providers. The arguments go to the constructor unchanged and in the same order.
   */
  public static BackgroundChatEngine newInstance(Context context,
      AppSettingsStore appSettingsStore, ThirdPartyEmoteFetcher thirdPartyEmoteFetcher,
      TwitchAuth twitchAuth, TwitchHelix twitchHelix, YouTubeVideoInfoClient youTubeVideoInfoClient,
      ChatMessageJournal chatMessageJournal) {
    return new BackgroundChatEngine(context, appSettingsStore, thirdPartyEmoteFetcher, twitchAuth, twitchHelix, youTubeVideoInfoClient, chatMessageJournal);
  }
}
