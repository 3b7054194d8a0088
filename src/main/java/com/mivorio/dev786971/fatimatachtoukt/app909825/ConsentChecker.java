package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Shows the screen's banner and keeps the user's ad consent. The consent is a boolean in the
 * default preferences, written by whatever asks the user; none stored means no consent.
 */
public final class ConsentChecker {
  private static final String PREF_PERSONALIZED_ADS = "personalized_ads_consent";

  // The application context outlives every activity, so keeping it leaks nothing.
  @Nullable private static Context appContext;
  @Nullable private static WeakReference<Activity> lastActivity;
  private static boolean personalizedAds;

  private ConsentChecker() {
  }

  public static void loadAd(Activity activity, @Nullable LinearLayout adLayout) {
    appContext = activity.getApplicationContext();
    lastActivity = new WeakReference<>(activity);
    personalizedAds = readConsent();
    if (adLayout == null) {
      return;
    }
    // Ads are off in this app: the disabled helper shows nothing and the slot takes no room.
    final BannerHelperBase helper = new NullBannerHelper();
    if (!helper.isEnabled() || !helper.showInGroup(activity, adLayout, adLayout.getId())) {
      adLayout.setVisibility(View.GONE);
    }
  }

  public static boolean canShowPersonalizedAds() {
    return readConsent();
  }

  /**
   * Re-reads the consent; when it changed since the last read, the last screen that loaded an ad
   * loads it again.
   */
  public static void refresh() {
    final boolean consent = readConsent();
    if (consent == personalizedAds) {
      return;
    }
    personalizedAds = consent;
    final Activity activity = lastActivity != null ? lastActivity.get() : null;
    if (activity instanceof MivorioActivity) {
      ((MivorioActivity) activity).onDelayedAdLoad();
    }
  }

  private static boolean readConsent() {
    return appContext != null
        && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(PREF_PERSONALIZED_ADS, false);
  }
}
