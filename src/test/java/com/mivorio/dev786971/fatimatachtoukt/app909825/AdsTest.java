package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Method;
import java.time.Duration;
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
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.source = "Audio479255/playlist_909825_786971_479255";
        final Resources res = activity.getResources();
        builder.setTracks(res.getStringArray(R.array.Audio479255_track_files),
                res.getStringArray(R.array.Audio479255_track_titles),
                res.getStringArray(R.array.Audio479255_track_descriptions),
                res.getStringArray(R.array.Audio479255_track_types));
        service.setPlaylist(builder.build());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private AdMobInterstitialHelper loadedHelper(final String adUnitId) {
        final AdMobInterstitialHelper helper = new AdMobInterstitialHelper(adUnitId);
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
        idle();
        return helper;
    }

    /** Hands the next intent the app started to AudioService, as Android would. */
    private Intent deliverStartedIntent() {
        final Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    @Test
    public void interstitialPausesThePlayingTrackAndResumesItWhenTheAdCloses() {
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        idle();
        final AudioItem playing = service.getCurrentItem();
        final AdMobInterstitialHelper helper = loadedHelper("unit");
        assertTrue(service.isPlaying() && helper.isLoaded());

        assertTrue(helper.showInterstitial(activity));
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", deliverStartedIntent().getAction());
        assertTrue(service.isPaused());

        final Intent resume = deliverStartedIntent();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(service.isPlaying());
        assertSame(playing, service.getCurrentItem());
        assertFalse(helper.isLoaded());
        assertNull(InterstitialHelperBase.interstitialContext);
        assertEquals("[closed]", events.toString());
    }

    @Test
    public void withNothingPlayingTheAdShowsAndResumesNothing() {
        final AdMobInterstitialHelper helper = loadedHelper("unit");

        assertTrue(helper.showInterstitial(activity));
        deliverStartedIntent();

        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(InterstitialHelperBase.awaitingAudioPause);
        assertTrue(service.isStopped());
        assertEquals("[closed]", events.toString());
    }

    @Test
    public void aFailedLoadDropsTheAd() {
        final AdMobInterstitialHelper helper = loadedHelper("");

        assertFalse(helper.isLoaded());
        assertNull(helper.interstitialAd);
        assertEquals("[failed]", events.toString());
        assertFalse(helper.showInterstitial(activity));
    }

    @Test
    public void requestAsksForNonPersonalizedAdsUntilConsentIsStored() throws Exception {
        final Method build = AdMobInterstitialHelper.class.getDeclaredMethod("buildAdRequest");
        build.setAccessible(true);
        ConsentChecker.loadAd(activity, null);

        assertEquals("1", ((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(ConsentChecker.PREF_PERSONALIZED_ADS, true).commit();
        assertNull(((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    /** A screen that counts the delayed ad loads it is asked for. */
    public static class Screen extends MivorioActivity {
        int delayedLoads;

        @Override
        public void onDelayedAdLoad() {
            delayedLoads++;
        }

        @Override
        protected void setContentView() {
            setContentView(new LinearLayout(this));
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[0];
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return false;
        }
    }

    @Test
    public void refreshReloadsTheAdOnlyWhenTheConsentChanged() {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ConsentChecker.loadAd(screen, null);

        ConsentChecker.refresh();
        assertEquals(0, screen.delayedLoads);
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean(ConsentChecker.PREF_PERSONALIZED_ADS, true).commit();
        ConsentChecker.refresh();
        assertEquals(1, screen.delayedLoads);
        ConsentChecker.refresh();
        assertEquals(1, screen.delayedLoads);
    }

    @Test
    public void loadAdHidesTheSlotWithTheDisabledBannerHelper() {
        final LinearLayout slot = new LinearLayout(activity);
        activity.setContentView(slot);

        ConsentChecker.loadAd(activity, slot);

        assertEquals(View.GONE, slot.getVisibility());
    }
}
