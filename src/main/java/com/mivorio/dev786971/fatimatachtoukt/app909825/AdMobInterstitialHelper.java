/*
 * Loads and shows an AdMob interstitial for one ad unit, and pauses the app's audio service while
 * the ad is on screen, then resumes it. loadInterstitial builds a new InterstitialAd and request.
 * Its listener drops the ad when a load fails or the ad closes, and tells the base class.
 * showInterstitial acts only once the SDK reports the ad loaded. Showing and closing share static
 * fields of InterstitialHelperBase (context, broadcast manager, pause flags, paused item), so
 * onAdClosed relies on what showInterstitial stored.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
  /**
   * Ad unit given at construction and set on each new InterstitialAd in loadInterstitial.
   */
  private String adUnitId;

  /**
   * Current ad. It is null before any load, after a failed load, after close, and after clearAd or
   * resetAd, so readers test it for null first.
   */
  @Nullable InterstitialAd interstitialAd;

  public AdMobInterstitialHelper(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  @Override
  protected int getAdType() {
    return AdType.ADMOB;
  }

  /**
   * Adds each id to the builder in list order and returns the same builder, so a null builder
   * comes back null and an empty list leaves it unchanged.
   */
  private static AdRequest.Builder addTestDevices(@Nullable AdRequest.Builder builder, List<String> deviceIDs) {
    if (builder != null && !deviceIDs.isEmpty()) {
      for (int i = 0; i < deviceIDs.size(); ++i) {
        builder.addTestDevice(deviceIDs.get(i));
      }
    }
    return builder;
  }

  /**
   * One test device is added directly and nine come from the list, ten in all, before the consent
   * check decides on the extra.
   */
  private static AdRequest buildAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
    builder = addTestDevices(builder, Arrays.asList(
        "C39203941AC786B976B85F06ACEB89BE",
        "5444FE11789FF7333B9F56DB9EC0C446",
        "390628E1FDFD79E35567637E2603A8EB",
        "EED192D773A9B7436C3A9A743587FA4D",
        "622AA3C27ADCC76B9ABFE62D22F8D4EF",
        "2286CDC2A13EC017EDC99FCD411F0C92",
        "40B1500D2CDD19C0520EF1919AB29C70",
        "E43A84FAA5F4D1437B4F711DB66BCD5E",
        "C59B8D0CED3705D8942A7832FB2A3C28"));
    // Request non-personalized ads when personalization is not allowed
    if (!ConsentChecker.canShowPersonalizedAds()) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }
    return builder.build();
  }

  @MainThread
  @Override
  protected boolean loadInterstitial(@Nullable Activity activity) {
    // Without an activity there is no context to build the ad from, so the load is refused with
    // false.
    if (activity == null) {
      return false;
    }

    // Each call creates a new ad and replaces any earlier one. It is built from the application
    // context rather than the activity itself.
    this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
    this.interstitialAd.setAdUnitId(this.adUnitId);

    if (!this.interstitialAd.isLoaded()) {
      AdRequest adRequest = buildAdRequest();
      this.interstitialAd.setAdListener(new AdListener() {
        @MainThread
        @Override
        public void onAdLoaded() {
        }

        @MainThread
        @Override
        public void onAdFailedToLoad(int errorCode) {
          // The field is cleared before listeners are told, so isLoaded already reports false when
          // they react.
          AdMobInterstitialHelper.this.interstitialAd = null;
          AdMobInterstitialHelper.this.notifyFailedToLoad();
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
          AdMobInterstitialHelper.this.interstitialAd = null;
          Context context = InterstitialHelperBase.interstitialContext;
          // Audio is handled only if showInterstitial found the audio service; otherwise its
          // receiver was already unregistered there.
          if (context != null && InterstitialHelperBase.audioServiceExists) {
            InterstitialHelperBase.unregisterPauseReceiver();
            // A stored item means playback was paused for the ad, so the service is asked to
            // resume that item. With none, the pending wait for a pause is cancelled.
            if (InterstitialHelperBase.pausedAudioItem != null) {
              Intent startIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
              startIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
              context.startService(startIntent);
              InterstitialHelperBase.pausedAudioItem = null;
            } else {
              InterstitialHelperBase.awaitingAudioPause = false;
            }
          }
          // The shared context is cleared on every close, whether or not audio was touched.
          InterstitialHelperBase.interstitialContext = null;
          AdMobInterstitialHelper.this.notifyClosed();
        }
      });
      this.interstitialAd.loadAd(adRequest);
    }
    // True means a load was started, not that an ad is ready; the outcome comes through the
    // listener.
    return true;
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }

  @MainThread
  @Override
  protected boolean showInterstitial(@Nullable Activity activity) {
    // With no ad, or one not yet loaded, this returns false and leaves the shared state untouched.
    if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
      InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
      InterstitialHelperBase.interstitialContext = activity;
      // The pause receiver is registered before the pause request goes out to the service.
      InterstitialHelperBase.registerPauseReceiver();
      InterstitialHelperBase.awaitingAudioPause = true;
      // startService returns null when no matching service exists, and that result is kept for
      // onAdClosed.
      InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
      // With no service to pause, the context, flag and receiver are rolled back, and the ad is
      // still shown.
      if (!InterstitialHelperBase.audioServiceExists) {
        Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
        InterstitialHelperBase.interstitialContext = null;
        InterstitialHelperBase.awaitingAudioPause = false;
        InterstitialHelperBase.unregisterPauseReceiver();
      }
      this.interstitialAd.show();
      return true;
    }
    return false;
  }

  @Override
  @MainThread
  protected boolean isLoaded() {
    return (this.interstitialAd != null && this.interstitialAd.isLoaded());
  }

  @MainThread
  @Override
  protected void clearAd() {
    // Only the reference is dropped, so isLoaded and showInterstitial return false until
    // loadInterstitial runs again.
    if (this.interstitialAd != null) {
      this.interstitialAd = null;
    }
  }

  @MainThread
  @Override
  protected void resetAd() {
    // Same effect as clearAd: the ad is forgotten and a new load is needed before showing.
    if (this.interstitialAd != null) {
      this.interstitialAd = null;
    }
  }
}
