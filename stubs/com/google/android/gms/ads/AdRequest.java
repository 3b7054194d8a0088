// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not rebuilt here; see README).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The targeting of one ad request; the stand-in only keeps what the builder was given.
 */
public final class AdRequest {
  private final Map<Class<?>, Bundle> networkExtras;

  private AdRequest(Builder builder) {
    networkExtras = new HashMap<>(builder.networkExtras);
  }

  /**
   * The SDK's own getter, kept so a test can see the extras a request carries.
   */
  public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
    return networkExtras.get(adapterClass);
  }

  public static final class Builder {
    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
      this.networkExtras.put(adapterClass, networkExtras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
