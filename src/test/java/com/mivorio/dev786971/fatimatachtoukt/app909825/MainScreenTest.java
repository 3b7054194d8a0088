/*
 * Drives the launched main screen end to end: AppHost starts the activity, keeps the intents the
 * app sends in delivered and exposes the bound AudioService. Each action goes through a real view
 * click, an options item or a context menu entry, followed by host.settle() so queued work
 * finishes before anything is asserted. Results are read back through the controls summary, the
 * screen's private preference file, the short names of delivered intents and the service itself.
 * Every test gets a new host in launch, and leave tears the activity down so its receivers do not
 * reach later tests.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The main screen as the launcher starts it, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Package prefix that the app's preference file names are built from, such as the screen's
     * AudioActivity file and the playlist manager's status file.
     */
    private static final String P = "com.mivorio.dev786971.fatimatachtoukt.app909825.";
    private AppHost host;
    private Audio479255 screen;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        screen = host.launch();
    }

    @After
    public void leave() {
        // unregisters the screen's receivers, which would outlive this test in the shared broadcast manager
        host.controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Fails loudly, unlike a lenient lookup: a missing id throws NullPointerException and a view
     * that is not a TextView throws ClassCastException.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Summarises the player as title, elapsed time, total time and "pause" or "play"; a visible
     * pause button is read as playback running, so "play" also covers a stopped or paused player.
     */
    private List<String> controls() {
        final View w = screen.getWindow().getDecorView();
        return Arrays.asList(text(w, R.id.track_title), text(w, R.id.time_current), text(w, R.id.time_total),
                screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play");
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so the position must be one
     * of the rows on screen.
     */
    private void tapRow(int position) throws Exception {
        list().getLayoutManager().findViewByPosition(position).performClick();
        host.settle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        // Robolectric's shadow dispatches the item to the activity as if it had been chosen from
        // the options menu.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the context menu's entry with that title. */
    private void contextMenu(int position, int title) throws Exception {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills a fresh builder tied to the screen, standing in for the menu a real
        // long-press would build.
        list().getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Titles are compared with the resolved string, so every entry with that title is
            // selected, and none if no title matches; the host still settles either way.
            if (item.getTitle().equals(screen.getString(title)))
                screen.onContextItemSelected(item);
        }
        host.settle();
    }

    private String pref(String key) {
        // Returns null for a key the screen has never written.
        return screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Names each delivered intent by the part of its action after the last dot, or by its
     * component's short class name when it has no action, which is how an explicit intent to the
     * cache loader shows as ".AudioCacheLoader".
     */
    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : host.delivered)
            actions.add(intent.getAction() != null ? intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    : intent.getComponent().getShortClassName());
        return actions;
    }

    @Test
    public void theListShowsTheThreeTracksTheManagerBuilt() {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i), R.id.item_title) + " | " + text(list().getChildAt(i), R.id.item_description));
        assertEquals(Arrays.asList("Tone A | Placeholder tone, 440 Hz", "Tone C sharp | Placeholder tone, 554 Hz",
                "Tone E | Placeholder tone, 659 Hz"), rows);
        // the playlist manager loads, finds no file and expands; the bound cache service loads its own file
        assertEquals(Arrays.asList("LOAD", ".AudioCacheLoader", "EXPAND"), actions());
        // Before any tap nothing plays: a placeholder title, zero times and the play button
        // showing.
        assertEquals(Arrays.asList("No track", "0:00", "0:00", "play"), controls());
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndTimes() throws Exception {
        tapRow(1);
        // After the tap starts preparing, 1000 ms of looper time moves the shadow player one
        // second into the two-second track, hence "0:01" of "0:02".
        AppHost.idle(1000);
        assertEquals(Arrays.asList("Tone C sharp", "0:01", "0:02", "pause"), controls());
        assertEquals("Tone C sharp", host.audioService.getCurrentItem().title);
    }

    @Test
    public void playPauseNextAndPreviousButtonsDriveThePlayer() throws Exception {
        // with no track chosen yet, play starts the first
        click(R.id.play);
        assertEquals(Arrays.asList("Tone A", "pause"), Arrays.asList(controls().get(0), controls().get(3)));
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals("play", controls().get(3));
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("pause", controls().get(3));
        click(R.id.next);
        assertEquals("Tone C sharp", controls().get(0));
        click(R.id.prev);
        // Going back right after next restarts Tone A from its beginning, so elapsed reads "0:00"
        // again.
        assertEquals(Arrays.asList("Tone A", "0:00", "0:02", "pause"), controls());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptAsAreTheMenusChoices() throws Exception {
        final List<String> repeat = new ArrayList<>();
        // Each tap moves repeat one step and stores the mode by name, so three taps from OFF give
        // ONE_TRACK, ALL_TRACKS and OFF again; shuffle toggles the same way between two modes.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            repeat.add(pref("REPEAT_MODE"));
        }
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), repeat);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // With a track playing, the menu choices must reach the bound service as well as the
        // preferences, as the last two asserts check.
        tapRow(0);
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Arrays.asList("ALL_TRACKS", "SHUFFLE"), Arrays.asList(pref("REPEAT_MODE"), pref("PLAYLIST_MODE")));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(2);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag (fromUser true) to 1500 ms; the assert allows a
        // position past 1500, since playback continues once the seek has gone through.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        AppHost.idle(0);
        assertTrue(host.audioService.getCurrentPosition() >= 1500);
        assertEquals("0:01", controls().get(1));
    }

    @Test
    public void refreshRebuildsTheListThroughThePlaylistManager() throws Exception {
        // Keeps the adapter's playlist object so the refresh can be shown to replace it rather
        // than edit it.
        final Playlist before = ((PlaylistAdapter) list().getAdapter()).playlist;
        // Clearing delivered leaves only what the refresh sends, which is an EXPAND alone and no
        // new LOAD.
        host.delivered.clear();
        menu(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), actions());
        final Playlist after = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertNotSame(before, after);
        // The adapter shows the very object the manager holds as its current playlist.
        assertSame(Audio479255_PlaylistManager.getCurrentPlaylist(), after);
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndAShareOnATrackItsText() throws Exception {
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C sharp", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context entry on row 2 shares that row's own title, Tone E, even though Tone C sharp
        // is still the track playing.
        contextMenu(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopStopsThePlayer() throws Exception {
        tapRow(0);
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop the title is empty rather than "No track", and the total still shows the last
        // track's length.
        assertEquals(Arrays.asList("", "0:00", "0:02", "play"), controls());
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTags() throws Exception {
        // The shadow retriever returns tags only for a source registered here, so the key from
        // host.assetSource must match the one the screen's lookup sets on the retriever.
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource("Audio479255/track_1.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource("Audio479255/track_1.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        contextMenu(0, R.string.audio_context_menu_track_info);
        // the tags are read on a background thread
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            AppHost.idle(0);
        }
        // The dialog content sits under the scrollview id; title and description come from the
        // playlist entry, artist and album from the registered tags.
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(Arrays.asList("Tone A", "Band", "Tones", "Placeholder tone, 440 Hz"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.description_text)));
    }

    @Test
    public void turningTheScreenDuringAnAssetLookupWhileThePlaylistLoadsShowsTheTracksBasicInfo() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tag lookup stays pending
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Storing LOADING as the manager's status before the screen is recreated makes the new
        // screen treat the playlist as still loading while the lookup never finishes, so the
        // dialog can only show the entry's title and description.
        screen.getSharedPreferences(P + "Audio479255.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        host.controller.recreate();
        host.settle();
        // Android restores the managed lookup dialog (Robolectric keeps no managed dialogs): create, then prepare.
        final Audio479255 turned = host.controller.get();
        turned.onPrepareDialog(3, turned.onCreateDialog(3));
        host.settle();
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(Arrays.asList("Tone A", "Placeholder tone, 440 Hz"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }

    @Test
    public void turningTheScreenLeavesTheTrackPlayingThatTheUserChoseAfterTheAutoPlayedOne() throws Exception {
        // Replaces the default host with one started by an intent carrying AutoPlayTrack 1, so the
        // screen begins playing Tone C sharp by itself.
        leave();
        final Intent start = new Intent(host.app, Audio479255.class).putExtra("AutoPlayTrack", 1);
        host = new AppHost();
        host.controller = Robolectric.buildActivity(Audio479255.class, start).setup();
        host.settle();
        screen = host.controller.get();
        assertEquals("Tone C sharp", host.audioService.getCurrentItem().title);
        // The user then picks Tone E; the saved state has to keep that choice instead of
        // auto-playing track 1 again when the same intent recreates the screen.
        tapRow(2);
        // the turned screen gets its playlist before the player service connects
        final Bundle state = new Bundle();
        host.controller.saveInstanceState(state).pause().stop().destroy();
        final ComponentName player = new ComponentName(host.app, AudioService.class);
        // Declaring the player unbindable stops Robolectric from connecting it when the new screen
        // binds, so it connects only after the screen has settled with its playlist.
        shadowOf(host.app).declareComponentUnbindable(player);
        host.controller = Robolectric.buildActivity(Audio479255.class, start).setup(state);
        host.settle();
        // The screen's private connection is read by reflection and handed the existing service's
        // binder, simulating the late connection.
        final Field connection = Audio479255.class.getDeclaredField("playbackConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(host.controller.get())).onServiceConnected(player, host.audioService.onBind(null));
        host.settle();
        assertEquals("Tone E", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    /**
     * Sets the WRITE_SETTINGS app operation for this app's uid and package to allowed or errored,
     * which decides whether the ringtone entry goes straight to the service or asks first.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertRingtoneRequested(int position) {
        // The newest delivered intent must target SetRingtoneService with the adapter's item at
        // that position, the folder and the ringtone type; the default of -1 makes a missing type
        // fail.
        final Intent intent = host.delivered.get(host.delivered.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(((PlaylistAdapter) list().getAdapter()).playlist.getItem(position),
                intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM));
        assertEquals("Audio479255", intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void setAsRingtoneReachesTheServiceOnceWriteSettingsIsAllowed() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        assertRingtoneRequested(1);

        // With the operation denied, the screen shows a request dialog and sends nothing; its
        // positive button opens the system screen for managing write settings.
        allowWriteSettings(false);
        host.delivered.clear();
        contextMenu(2, R.string.audio_context_menu_ringtone);
        final Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        assertTrue(host.delivered.isEmpty());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Granting the operation and returning RESULT_OK for that settings request makes the
        // screen send the pending ringtone request for row 2.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.settle();
        assertRingtoneRequested(2);
    }

    private void leaveAndComeBack() throws Exception {
        // Settling between going away and coming back lets the broadcasts from the stop be handled
        // before the screen resumes.
        host.controller.pause().stop();
        host.settle();
        host.controller.restart().resume();
        host.settle();
    }

    @Test
    public void leavingAndComingBackReloadsTheSavedPlaylist() throws Exception {
        tapRow(1);
        final Playlist before = ((PlaylistAdapter) list().getAdapter()).playlist;
        host.delivered.clear();
        leaveAndComeBack();
        // Going away saves, coming back loads and then saves again; the reloaded copy is a new
        // object with equal items and the tapped index 1.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), actions());
        final Playlist after = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertNotSame(before, after);
        assertEquals(before.items, after.items);
        assertEquals(1, after.getCurrentIndex());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void comingBackReconcilesTheCacheWithStorageAndThePlayer() throws Exception {
        // The default screen is torn down and relaunched only after the map is registered, so the
        // cache service finds this map when it connects.
        leave();
        // Prepares the state to reconcile: one url flagged as cached at a local file that does not
        // exist, and another marked PLAYING while nothing plays.
        final AudioCacheMap cache = new AudioCacheMap(null);
        final String gone = AppHost.playlist().getItem(0).url;
        final String playing = AppHost.playlist().getItem(1).url;
        cache.setFlag(gone, true);
        cache.setLocalPath(gone, new File(cache.getDirectory(), "gone.ogg").getPath());
        cache.setStatus(playing, CacheItem.CacheStatus.PLAYING);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        launch();
        // the pass runs at once when the cache service connects, instead of on a worker thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            leaveAndComeBack();
            assertFalse(cache.isCached(gone));
            assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(playing));
        } finally {
            // Unregistering in finally keeps this map from reaching later tests even if an assert
            // fails.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void comingBackAfterTheAdConsentChangedReloadsTheHiddenAdSlot() throws Exception {
        // The slot starts GONE and is forced visible to show that an ordinary return leaves it
        // alone; only after the personalized ads consent preference changes does coming back
        // reload it, leaving it GONE.
        final View slot = screen.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, slot.getVisibility());
        slot.setVisibility(View.VISIBLE);
        leaveAndComeBack();
        assertEquals(View.VISIBLE, slot.getVisibility());
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("personalized_ads_consent", true).commit();
        leaveAndComeBack();
        assertEquals(View.GONE, slot.getVisibility());
    }
}
