package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A full-screen ad of one network. While an ad shows, AudioService pauses its playing track and
 * reports it in a PAUSED broadcast; the static state below keeps that track so the helper can
 * resume it with PLAY_IF_PAUSED when the ad closes.
 */
public abstract class InterstitialHelperBase {
  static final String ACTION_PAUSED = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.PAUSED";
  static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_ITEM";

  /**
   * Told when an ad fails to load or is closed.
   */
  public interface Listener {
    void onFailedToLoad();

    void onClosed();
  }

  // The activity that shows the ad; cleared when the ad closes.
  @Nullable static Context interstitialContext;
  static boolean audioServiceExists;
  @Nullable static AudioItem pausedAudioItem;
  static boolean awaitingAudioPause;
  @Nullable static LocalBroadcastManager broadcastManager;

  private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the first pause after the ad asked for one is the track to resume.
      if (awaitingAudioPause) {
        pausedAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        awaitingAudioPause = false;
      }
    }
  };

  @Nullable private Listener listener;

  protected abstract int getAdType();

  protected abstract boolean isEnabled();

  @MainThread
  protected abstract boolean loadInterstitial(@Nullable Activity activity);

  @MainThread
  protected abstract boolean showInterstitial(@Nullable Activity activity);

  @MainThread
  protected abstract boolean isLoaded();

  @MainThread
  protected abstract void clearAd();

  /**
   * Drops the ad so the next load starts afresh.
   */
  @MainThread
  protected void resetAd() {
    clearAd();
  }

  public void setListener(@Nullable Listener listener) {
    this.listener = listener;
  }

  protected void notifyFailedToLoad() {
    if (listener != null) {
      listener.onFailedToLoad();
    }
  }

  protected void notifyClosed() {
    if (listener != null) {
      listener.onClosed();
    }
  }

  static void registerPauseReceiver() {
    if (broadcastManager != null) {
      broadcastManager.registerReceiver(pauseReceiver, new IntentFilter(ACTION_PAUSED));
    }
  }

  static void unregisterPauseReceiver() {
    if (broadcastManager != null) {
      broadcastManager.unregisterReceiver(pauseReceiver);
    }
  }
}
