// Stand-in for the Google Mobile Ads SDK class of this name (the SDK is not rebuilt here; see README).
package com.google.ads.mediation.admob;

/**
 * Names the AdMob network when extras are added to a request; the stand-in has no members.
 */
public final class AdMobAdapter {
}
