/*
 * Disabled interstitial helper of ad type NONE. Its load, show and loaded checks return false, and
 * clearAd does nothing.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

public final class NullInterstitialHelperThree extends InterstitialHelperBase {
  @Override
  protected boolean isEnabled() {
    return false;
  }

  /**
   * A false load means no ad ever becomes available, so callers skip showing.
   */
  @Override
  protected boolean loadInterstitial(@Nullable Activity activity) {
    return false;
  }

  @MainThread
  @Override
  protected boolean showInterstitial(@Nullable Activity activity) {
    return false;
  }

  @Override
  @MainThread
  protected boolean isLoaded() {
    return false;
  }

  @MainThread
  @Override
  protected void clearAd() {
    // noop
  }

  @Override
  protected int getAdType() {
    return AdType.NONE;
  }
}
