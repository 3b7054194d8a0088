// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not rebuilt here; see README).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that loads nothing and reaches no network: a load reports success on the main
 * looper, and a shown ad reports it opened and is dismissed at once.
 */
public final class InterstitialAd {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private AdListener adListener;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        loaded = true;
        if (adListener != null) {
          adListener.onAdLoaded();
        }
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    // An interstitial shows once.
    loaded = false;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (adListener != null) {
          adListener.onAdOpened();
          // Closed in a later message, so what was queued while the ad opened (a service's
          // reply, a broadcast) is handled while it is up, as with a real ad.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              adListener.onAdClosed();
            }
          });
        }
      }
    });
  }
}
