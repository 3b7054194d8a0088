// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not rebuilt here; see README).
package com.google.android.gms.ads;

/**
 * Receives an ad's events; every event does nothing unless overridden.
 */
public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }

  public void onAdOpened() {
  }

  public void onAdClosed() {
  }
}
