/*
 * Supplies YouTubeChatViewModel to the dependency-injection graph from four providers. create
 * stores them, and every get() resolves each provider once and forwards the results to
 * newInstance, which runs the view model constructor. Nothing but the providers is kept between
 * calls, so each get() yields a newly constructed view model. Whether its dependencies are shared
 * between those view models depends on how each provider was bound.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher;
import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class YouTubeChatViewModel_Factory implements Factory<YouTubeChatViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider;

  private final Provider<YouTubeVideoInfoClient> videoInfoClientProvider;

  private final Provider<ChatMessageJournal> chatMessageJournalProvider;

  /**
   * Holds the providers without calling them; resolution is deferred to get().
   */
  private YouTubeChatViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider,
      Provider<YouTubeVideoInfoClient> videoInfoClientProvider,
      Provider<ChatMessageJournal> chatMessageJournalProvider) {
    this.storeProvider = storeProvider;
    this.thirdPartyEmoteFetcherProvider = thirdPartyEmoteFetcherProvider;
    this.videoInfoClientProvider = videoInfoClientProvider;
    this.chatMessageJournalProvider = chatMessageJournalProvider;
  }

  @Override
  public YouTubeChatViewModel get() {
    // Arguments resolve in order: store, emote fetcher, video info client, then journal. A
    // provider that throws stops construction before the later ones are asked.
    return newInstance(storeProvider.get(), thirdPartyEmoteFetcherProvider.get(), videoInfoClientProvider.get(), chatMessageJournalProvider.get());
  }

  public static YouTubeChatViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider,
      Provider<YouTubeVideoInfoClient> videoInfoClientProvider,
      Provider<ChatMessageJournal> chatMessageJournalProvider) {
    return new YouTubeChatViewModel_Factory(storeProvider, thirdPartyEmoteFetcherProvider, videoInfoClientProvider, chatMessageJournalProvider);
  }

  /**
   * Argument order must match the constructor's parameter order, since both lists are positional.
   */
  public static YouTubeChatViewModel newInstance(AppSettingsStore store,
      ThirdPartyEmoteFetcher thirdPartyEmoteFetcher, YouTubeVideoInfoClient videoInfoClient,
      ChatMessageJournal chatMessageJournal) {
    return new YouTubeChatViewModel(store, thirdPartyEmoteFetcher, videoInfoClient, chatMessageJournal);
  }
}
