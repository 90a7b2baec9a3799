/*
 * Fills seven dependency fields of an existing StreamStopReceiver: stream controller, app exit
 * signal, audio and visual web source hosts, background chat engine, chat keep-alive manager and
 * foreground manager. injectMembers asks each provider once per call and writes each result
 * straight into the receiver's field through one static setter per field. The setters are public
 * and static, so each field can also be set alone. Because this class writes the fields directly,
 * those fields must stay at least package-visible and this class must stay in the receiver's
 * package.
 */
package com.meldenor.stream.service;

import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost;
import com.meldenor.stream.websource.VisualWebSourceHost;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class StreamStopReceiver_MembersInjector implements MembersInjector<StreamStopReceiver> {
  private final Provider<StreamController> streamControllerProvider;

  private final Provider<AppExitSignal> appExitSignalProvider;

  private final Provider<AudioWebSourceHost> audioWebSourceHostProvider;

  private final Provider<VisualWebSourceHost> visualWebSourceHostProvider;

  private final Provider<BackgroundChatEngine> backgroundChatEngineProvider;

  private final Provider<ChatKeepAliveManager> chatKeepAliveManagerProvider;

  private final Provider<StreamForegroundManager> streamForegroundManagerProvider;

  /**
   * The constructor is private, so outside code gets an injector only through create(), which
   * returns it under the MembersInjector interface.
   */
  private StreamStopReceiver_MembersInjector(Provider<StreamController> streamControllerProvider,
      Provider<AppExitSignal> appExitSignalProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<BackgroundChatEngine> backgroundChatEngineProvider,
      Provider<ChatKeepAliveManager> chatKeepAliveManagerProvider,
      Provider<StreamForegroundManager> streamForegroundManagerProvider) {
    this.streamControllerProvider = streamControllerProvider;
    this.appExitSignalProvider = appExitSignalProvider;
    this.audioWebSourceHostProvider = audioWebSourceHostProvider;
    this.visualWebSourceHostProvider = visualWebSourceHostProvider;
    this.backgroundChatEngineProvider = backgroundChatEngineProvider;
    this.chatKeepAliveManagerProvider = chatKeepAliveManagerProvider;
    this.streamForegroundManagerProvider = streamForegroundManagerProvider;
  }

  @Override
  public void injectMembers(StreamStopReceiver instance) {
    // The fields are written one at a time in this order. If a provider throws partway, the fields
    // before it are already set and the rest keep their old values. Calling this again replaces
    // every field with fresh provider values.
    injectStreamController(instance, streamControllerProvider.get());
    injectAppExitSignal(instance, appExitSignalProvider.get());
    injectAudioWebSourceHost(instance, audioWebSourceHostProvider.get());
    injectVisualWebSourceHost(instance, visualWebSourceHostProvider.get());
    injectBackgroundChatEngine(instance, backgroundChatEngineProvider.get());
    injectChatKeepAliveManager(instance, chatKeepAliveManagerProvider.get());
    injectStreamForegroundManager(instance, streamForegroundManagerProvider.get());
  }

  /**
   * Each call returns a new injector holding the same provider references. Nothing is resolved
   * until injectMembers runs.
   */
  public static MembersInjector<StreamStopReceiver> create(
      Provider<StreamController> streamControllerProvider,
      Provider<AppExitSignal> appExitSignalProvider,
      Provider<AudioWebSourceHost> audioWebSourceHostProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider,
      Provider<BackgroundChatEngine> backgroundChatEngineProvider,
      Provider<ChatKeepAliveManager> chatKeepAliveManagerProvider,
      Provider<StreamForegroundManager> streamForegroundManagerProvider) {
    return new StreamStopReceiver_MembersInjector(streamControllerProvider, appExitSignalProvider, audioWebSourceHostProvider, visualWebSourceHostProvider, backgroundChatEngineProvider, chatKeepAliveManagerProvider, streamForegroundManagerProvider);
  }

  /**
   * Assigns the value as given, with no null check. A null instance throws NullPointerException
   * here.
   */
  public static void injectStreamController(StreamStopReceiver instance,
      StreamController streamController) {
    instance.streamController = streamController;
  }

  public static void injectAppExitSignal(StreamStopReceiver instance,
      AppExitSignal appExitSignal) {
    instance.appExitSignal = appExitSignal;
  }

  public static void injectAudioWebSourceHost(StreamStopReceiver instance,
      AudioWebSourceHost audioWebSourceHost) {
    instance.audioWebSourceHost = audioWebSourceHost;
  }

  public static void injectVisualWebSourceHost(StreamStopReceiver instance,
      VisualWebSourceHost visualWebSourceHost) {
    instance.visualWebSourceHost = visualWebSourceHost;
  }

  public static void injectBackgroundChatEngine(StreamStopReceiver instance,
      BackgroundChatEngine backgroundChatEngine) {
    instance.backgroundChatEngine = backgroundChatEngine;
  }

  public static void injectChatKeepAliveManager(StreamStopReceiver instance,
      ChatKeepAliveManager chatKeepAliveManager) {
    instance.chatKeepAliveManager = chatKeepAliveManager;
  }

  public static void injectStreamForegroundManager(StreamStopReceiver instance,
      StreamForegroundManager streamForegroundManager) {
    instance.streamForegroundManager = streamForegroundManager;
  }
}
