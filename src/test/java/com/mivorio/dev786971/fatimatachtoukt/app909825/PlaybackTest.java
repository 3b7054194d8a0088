/*
 * Exercises AudioService, SoundboardService and the playlist manager without any screen: each test
 * builds the service, feeds it intents through onStartCommand or onHandleIntent and advances the
 * main looper with AppHost.idle. One local broadcast receiver, registered in setUp, turns the
 * services' broadcasts into short strings in events, kept apart from the paused item in
 * pausedItem. takeEvents drains the list, so each assertion sees only what the latest steps sent.
 * afterCompleting fixes the playlist's repeat mode, shuffle mode and shuffle order before playing,
 * so the choice of the next track can be traced by hand.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test is the host: it creates the services, delivers their started intents and runs the
 * main looper, on which the shadow MediaPlayer prepares in 10 ms and plays each track for 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.mivorio.dev786971.fatimatachtoukt.app909825.";
    private static final String TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String AUDIO_ITEM = P + "extra.AUDIO_ITEM";
    /**
     * Prefix of the manager's actions and broadcasts; its trailing dot lets "action." or
     * "broadcast." follow directly.
     */
    private static final String MANAGER = P + "Audio479255.PlaylistManager.";
    private static final String FILENAME = P + "PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE = P + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Set only by a broadcast that carries an audio item but no state or text, which is what the
     * pause-if-playing command sends.
     */
    private AudioItem pausedItem;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        AppHost.freshBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.PAUSED");
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        // Listing the default category lets broadcasts that carry it still match, since every
        // category of an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String action = intent.getAction();
                final String kind = action.substring(action.lastIndexOf('.') + 1);
                // The checks run in order: a state broadcast records its state, a text broadcast
                // records "text" plus the text, one with an audio item only updates pausedItem,
                // and anything else is a manager broadcast recorded as its action's last part and
                // its STATUS extra, which reads "null" when absent.
                if (intent.hasExtra(P + "extra.STATE"))
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT"))
                    events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                else if (intent.hasExtra(AUDIO_ITEM))
                    pausedItem = intent.getParcelableExtra(AUDIO_ITEM);
                else
                    events.add(kind + " " + intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
            }
        }, filter);
        playlist = AppHost.playlist();
    }

    private AudioService startService(Class<? extends AudioService> type) {
        final AudioService service = Robolectric.buildService(type).create().get();
        // Hands the playlist straight to the service, standing in for the manager or a screen.
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative index leaves TRACK_INDEX out, which is how pause, stop, next and previous are
     * sent; the 10 ms of looper time after each command lets the shadow player finish preparing.
     */
    private static void send(AudioService service, String action, int trackIndex) {
        final Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex >= 0)
            intent.putExtra(TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        AppHost.idle(10);
    }

    private List<String> takeEvents() {
        final List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPreparesThePlaylistTrackAndAnnouncesItsTitle() {
        final AudioService service = startService(AudioService.class);
        send(service, service.getPlayAction(), 1);

        // Play announces Preparing, then the title, then Playing once prepared, and the service
        // runs in the foreground with a notification.
        assertEquals(Arrays.asList("Preparing", "text Tone C sharp", "Playing"), takeEvents());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesWhereItWasUnlessToldToStartOverAndStopEnds() {
        final AudioService service = startService(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // Plays 500 ms and then pauses; the position is kept and the foreground notification is
        // removed.
        AppHost.idle(500);
        send(service, service.getPauseAction(), -1);
        final int pausedAt = service.getCurrentPosition();
        assertTrue(service.isPaused() && pausedAt >= 500);
        assertNull(shadowOf(service).getLastForegroundNotification());

        takeEvents();
        send(service, service.getPlayAction(), 0);
        // The same play resumes with Playing alone, without preparing the track again.
        assertEquals(Arrays.asList("Playing"), takeEvents());
        assertTrue(service.getCurrentPosition() >= pausedAt);

        send(service, service.getPauseAction(), -1);
        // With resume turned off, play prepares the track afresh from its start, so the position
        // drops below pausedAt.
        service.setResumePlayback(false);
        takeEvents();
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "text Tone A", "Playing"), takeEvents());
        assertTrue(service.getCurrentPosition() < pausedAt);

        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), takeEvents());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        // A pause that finds the player stopped tells the screens again, unless told to ignore it.
        send(service, service.getPauseAction(), -1);
        // This pause carries IGNORE_PAUSE_IF_STOPPED and adds no event, so the single Stopped seen
        // is the first pause's.
        final Intent ignored = new Intent(service.getPauseAction()).putExtra(P + "extra.IGNORE_PAUSE_IF_STOPPED", true);
        service.onStartCommand(ignored, 0, 1);
        AppHost.idle(10);
        assertEquals(Arrays.asList("Stopped"), takeEvents());
    }

    @Test
    public void focusLossPausesADuckableLossLowersTheVolumeAndGainUndoesEither() throws Exception {
        final AudioService service = startService(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // The private player field is read by reflection to reach its shadow and check the volume.
        final Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        final ShadowMediaPlayer shadow = shadowOf((MediaPlayer) player.get(service));
        // A duckable loss keeps playing at a left volume below 1.0, and gain brings it back to
        // exactly 1.0.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying() && shadow.getLeftVolume() < 1f);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadow.getLeftVolume(), 0f);

        // A full loss pauses and gain resumes, since that pause came from focus and not from the
        // user.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A pause the user asked for stays.
        send(service, service.getPauseAction(), -1);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbourTracksAndWrapAround() {
        final AudioService service = startService(AudioService.class);
        // From the last track, next wraps to Tone A; previous from index 0 wraps back to index 2,
        // and previous again gives index 1.
        send(service, service.getPlayAction(), 2);
        send(service, service.getNextAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service, service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals("Tone C sharp", service.getCurrentItem().title);
    }

    /**
     * Plays a track to its end, and returns the track that comes next, -1 when playback stopped.
     */
    private int afterCompleting(int trackIndex, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        // The fixed order 2, 0, 1 makes shuffled moves predictable: after 2 comes 0, after 0 comes
        // 1, and 1 ends the order.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        final AudioService service = startService(AudioService.class);
        send(service, service.getPlayAction(), trackIndex);
        // Together with the 10 ms that send already idled, this outlasts the 2000 ms track, so it
        // has completed and the next track has been chosen.
        AppHost.idle(2005);
        final int next = service.isStopped() ? -1 : playlist.items.indexOf(service.getCurrentItem());
        // Stops this service so its player is not left running beside the one the next call
        // builds.
        send(service, service.getStopAction(), -1);
        return next;
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatAndShuffleRules() {
        // Worked cases: in order, 0 is followed by 1, the last track with repeat off stops,
        // ONE_TRACK replays 1 and ALL_TRACKS wraps 2 to 0; shuffled with order 2, 0, 1, 2 is
        // followed by 0, 1 with repeat off stops, and with ALL_TRACKS 1 wraps to the order's first
        // entry, 2.
        final Playlist.ShuffleMode inOrder = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(1, afterCompleting(0, Playlist.RepeatMode.OFF, inOrder));
        assertEquals(-1, afterCompleting(2, Playlist.RepeatMode.OFF, inOrder));
        assertEquals(1, afterCompleting(1, Playlist.RepeatMode.ONE_TRACK, inOrder));
        assertEquals(0, afterCompleting(2, Playlist.RepeatMode.ALL_TRACKS, inOrder));
        final Playlist.ShuffleMode shuffled = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(0, afterCompleting(2, Playlist.RepeatMode.OFF, shuffled));
        assertEquals(-1, afterCompleting(1, Playlist.RepeatMode.OFF, shuffled));
        assertEquals(2, afterCompleting(1, Playlist.RepeatMode.ALL_TRACKS, shuffled));
    }

    @Test
    public void soundboardRestartsAPlayingClipOnPlayAndPausesWhenAudioBecomesNoisy() {
        final AudioService board = startService(SoundboardService.class);
        final String play = P + "soundboard.action.PLAY";
        send(board, play, 0);
        AppHost.idle(1000);
        assertTrue(board.getCurrentPosition() >= 1000);
        takeEvents();

        send(board, play, 0);
        // A second play of the playing clip restarts it near zero and sends no state or text
        // broadcast.
        assertTrue(board.isPlaying() && board.getCurrentPosition() < 1000);
        assertEquals(Arrays.asList(), takeEvents());

        // The noisy broadcast goes through the app-wide sendBroadcast, not the local manager, and
        // pauses the board.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle(10);
        assertTrue(board.isPaused());
    }

    @Test
    public void pauseIfPlayingReportsThePausedItemAndPlayIfPausedResumesOnlyThatItem() {
        final AudioService service = startService(AudioService.class);
        send(service, service.getPlayAction(), 2);
        // PAUSE_IF_PLAYING pauses and broadcasts the paused item, which the receiver keeps in
        // pausedItem.
        send(service, P + "audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        assertEquals("Tone E", pausedItem.title);

        // PLAY_IF_PAUSED naming a different item leaves the service paused; only the item it
        // paused resumes.
        final Intent other = new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(AUDIO_ITEM, playlist.getItem(0));
        service.onStartCommand(other, 0, 1);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(AUDIO_ITEM, pausedItem), 0, 1);
        assertTrue(service.isPlaying());
        // The service resumes the very item object from the playlist.
        assertSame(playlist.getItem(2), service.getCurrentItem());
    }

    /**
     * Each manager intent names the saved JSON file and a maximum age in milliseconds that a saved
     * file may have.
     */
    private Intent managerIntent(String action, long maxAge) {
        return new Intent(MANAGER + "action." + action, null, context, Audio479255_PlaylistManager.class)
                .putExtra(FILENAME, "Audio479255_playlist.json").putExtra(MAX_AGE, maxAge);
    }

    private Intent expandIntent() {
        // The current playlist becomes an empty one on the same source, so the expansion has to
        // refill it from the resource arrays.
        final Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(context);
        empty.source = playlist.source;
        Audio479255_PlaylistManager.setCurrentPlaylist(empty.build());
        final String extra = P + "PlaylistManager.extra.";
        return managerIntent("EXPAND", 0)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio479255_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio479255_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio479255_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio479255_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // A new manager handles each intent synchronously on the test thread; idling then delivers
        // its broadcasts.
        Robolectric.buildService(Audio479255_PlaylistManager.class).create().get().onHandleIntent(intent);
        AppHost.idle(0);
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistFileByItsAge() throws Exception {
        handle(managerIntent("LOAD", ONE_DAY));
        // With no saved file yet the load reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), takeEvents());

        handle(expandIntent());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), takeEvents());
        assertEquals(playlist.items, Audio479255_PlaylistManager.getCurrentPlaylist().items);

        // A loaded playlist goes to a running player that has none.
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        handle(managerIntent("LOAD", ONE_DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), takeEvents());
        final Playlist loaded = Audio479255_PlaylistManager.getCurrentPlaylist();
        // A good load stores the FRESH status, keeps the same items and sets the folder.
        assertEquals(PlaylistStatus.FRESH, Audio479255_PlaylistManager.loadStatus(context));
        assertEquals(playlist.items, loaded.items);
        assertTrue(loaded.isSameAs(playlist) && "Audio479255".equals(loaded.folder));
        assertSame(loaded, service.getPlaylist());

        final java.io.File file = context.getFileStreamPath("Audio479255_playlist.json");
        final String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        final org.json.JSONObject json = new org.json.JSONObject(text);
        // Moving the stored timestamp back two days makes the file older than the one-day limit,
        // so loading reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        handle(managerIntent("LOAD", ONE_DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), takeEvents());

        // A file that is not valid JSON gives ERROR_LOADING, and afterwards the manager reports
        // neither loading nor expanding.
        java.nio.file.Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
        handle(managerIntent("LOAD", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), takeEvents());
        assertFalse(Audio479255_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void cancelStopsAnExpansion() {
        final Audio479255_PlaylistManager manager =
                Robolectric.buildService(Audio479255_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the expansion is handled, so the
        // expansion sees it and stops.
        manager.onStartCommand(managerIntent("CANCEL", 0), 0, 1);
        final Intent expand = expandIntent();
        final Playlist before = Audio479255_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(expand);
        AppHost.idle(0);

        // The manager then also reports ERROR_EXPANDING, which stops the screen's refresh animation.
        assertEquals("ERROR CANCELLED_EXPANDING", takeEvents().get(0));
        // The current playlist stays the empty one that expandIntent set, and no file is written.
        assertSame(before, Audio479255_PlaylistManager.getCurrentPlaylist());
        assertFalse(context.getFileStreamPath("Audio479255_playlist.json").exists());
    }
}
