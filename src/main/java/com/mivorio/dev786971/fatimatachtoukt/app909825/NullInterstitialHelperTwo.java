/*
 * Interstitial helper that does nothing: it is disabled, has ad type NONE, and its load, show and
 * isLoaded each return false.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

public final class NullInterstitialHelperTwo extends InterstitialHelperBase {
  @Override
  protected int getAdType() {
    return AdType.NONE;
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  @Override
  protected boolean loadInterstitial(@Nullable Activity activity) {
    return false;
  }

  /**
   * Returns false for any activity, null included, since no ad was ever loaded.
   */
  @MainThread
  @Override
  protected boolean showInterstitial(@Nullable Activity activity) {
    return false;
  }

  @MainThread
  @Override
  protected boolean isLoaded() {
    return false;
  }

  @MainThread
  @Override
  protected void clearAd() {
    // noop
  }
}
