/*
 * Checks how the interstitial ad helper works with AudioService under Robolectric, with the test
 * acting as the host. setUp resets the support broadcast manager, gives every media source a fixed
 * length, and builds a plain activity and an AudioService holding the app's playlist. loadedHelper
 * loads an ad whose listener records callbacks in events, and deliverStartedIntent hands the
 * helper's next started intent to the service, then runs the looper. The tests cover pausing and
 * resuming playback around an ad, an ad shown with nothing playing, a failed load, and the
 * non-personalized flag in the ad request.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test is the host: it hands the intents the ad helper starts to AudioService and runs the
 * main looper, on which the stand-in ad loads, opens and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String P = "com.mivorio.dev786971.fatimatachtoukt.app909825.";

    private Activity activity;
    private AudioService service;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.freshBroadcasts();
        // Every source reports 60000 ms of audio and a 10 ms prepare delay, so a track can start
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(AudioService.class).create().get();
        // The playlist comes from the resource arrays, so TRACK_INDEX 1 below picks its second
        // track.
        service.setPlaylist(AppHost.playlist());
    }

    /**
     * Each test gets a new instance, so events starts empty; listener calls are appended in the
     * order they come.
     */
    private AdMobInterstitialHelper loadedHelper() {
        final AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        helper.setListener(new InterstitialHelperBase.Listener() {
            @Override
            public void onFailedToLoad() {
                events.add("failed");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
        assertTrue(helper.loadInterstitial(activity));
        AppHost.idle(10);
        return helper;
    }

    /** Hands the next intent the app started to AudioService, as Android would. */
    private Intent deliverStartedIntent() {
        final Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // startId is always 1 here; the service gets the intent exactly as the app started it.
        service.onStartCommand(intent, 0, 1);
        AppHost.idle(10);
        return intent;
    }

    @Test
    public void interstitialPausesThePlayingTrackAndResumesItWhenTheAdCloses() {
        // Playback starts through the service's own play action, not through the helper, so a
        // track is playing before the ad.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        AppHost.idle(10);
        final AudioItem playing = service.getCurrentItem();
        final AdMobInterstitialHelper helper = loadedHelper();
        assertTrue(service.isPlaying() && helper.isLoaded());

        assertTrue(helper.showInterstitial(activity));
        // Showing the ad is what starts the pause request; the service pauses only after the host
        // delivers it.
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", deliverStartedIntent().getAction());
        assertTrue(service.isPaused());

        // The ad closes while deliverStartedIntent idles the looper, and closing starts the resume
        // request delivered here.
        final Intent resume = deliverStartedIntent();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(service.isPlaying());
        // The same AudioItem instance proves the paused track resumed rather than a new one
        // starting.
        assertSame(playing, service.getCurrentItem());
        assertEquals("[closed]", events.toString());
    }

    @Test
    public void withNothingPlayingTheAdShowsAndResumesNothing() {
        final AdMobInterstitialHelper helper = loadedHelper();

        assertTrue(helper.showInterstitial(activity));
        // The one started intent is delivered; the ad closes during its idle.
        deliverStartedIntent();

        // No second intent means closing the ad asked for no resume, since nothing had been
        // paused.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(service.isStopped());
        assertEquals("[closed]", events.toString());
    }

    @Test
    public void aFailedLoadDropsTheAd() throws Exception {
        final AdMobInterstitialHelper helper = loadedHelper();
        // The SDK reports the failure, on the main looper, to the listener the helper gave its ad (3: no fill).
        final Field listener = InterstitialAd.class.getDeclaredField("adListener");
        // The field is private, so it must be made accessible before the listener can be read.
        listener.setAccessible(true);
        ((AdListener) listener.get(helper.interstitialAd)).onAdFailedToLoad(3);

        assertFalse(helper.isLoaded());
        assertNull(helper.interstitialAd);
        assertEquals("[failed]", events.toString());
        // With the ad dropped, show refuses and returns false.
        assertFalse(helper.showInterstitial(activity));
    }

    @Test
    public void requestAsksForNonPersonalizedAdsUntilConsentIsStored() throws Exception {
        final Method build = AdMobInterstitialHelper.class.getDeclaredMethod("buildAdRequest");
        build.setAccessible(true);
        ConsentChecker.loadAd(activity, null);

        // No consent is stored yet, so the AdMob extras carry npa set to "1".
        assertEquals("1", ((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("personalized_ads_consent", true).commit();
        // commit writes at once, so the next request sees the consent and carries no AdMob extras
        // at all.
        assertNull(((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
