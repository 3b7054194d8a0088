/*
 * Drives an audio playlist screen: a track list, transport controls and a seek bar, with playback
 * handed to a bound AudioService and downloaded copies tracked by a bound AudioCacheService. The
 * list comes from resource arrays or, when expandable, from Audio479255_PlaylistManager, which is
 * started with load, save or expand intents and replies by local broadcast. AudioServiceReceiver
 * mirrors service state into the controls only while isPlayingCurrentPlaylist holds. Binding and
 * receiver registration happen in onStart and are undone in onStop. Context-menu actions set a
 * track as a system sound after permission checks, share it, or open a track-info dialog filled by
 * background tasks.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio479255 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onCreateItemContextMenu passes one as the group and the row position
     * as the item id, and onContextItemSelected switches on the group to choose the action. Group
     * 6 (track info) and the literal groups 11 to 19 handled there share this numbering space, so
     * a new id must not reuse any of them.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;

    /**
     * Request codes for the storage permission request; the same value comes back in
     * onRequestPermissionsResult and picks the sound type. REQ_WRITE_SETTINGS is kept apart at 50
     * so onActivityResult can tell the write-settings screen's return from these three.
     */
    private static final int REQ_SET_RINGTONE = 1;
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * progress dialog shown while track info is fetched, then the info dialog itself.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when a playlist load
     * is started on create or restart.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Named preferences file holding the shuffle and repeat modes. The list scroll index, player
     * state and current track are written to the activity's own getPreferences file instead, so
     * the two groups live in different files.
     */
    private static final String PREF_NAME = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra keys sent to AudioService and AudioCacheService; the track index extra tells
     * the play action which playlist position to start.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY";

    /**
     * Local broadcast actions from AudioService. onStart registers AudioServiceReceiver for all
     * five, and its onReceive reacts to four of them: track-changed intents pass through it with
     * no effect.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev786971.fatimatachtoukt.app909825.broadcast.ERROR";

    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.ERROR";

    /**
     * Replies from Audio479255_PlaylistManager, registered in onStart for PlaylistManagerReceiver.
     * A loaded or expanded reply makes the manager's current playlist the screen's playlist.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.ERROR";

    /**
     * File name handed to the playlist manager on every load, save and expand, so all three act on
     * one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio479255_playlist.json";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_SOURCE = "Audio479255/playlist_909825_786971_479255";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to rebuild the
     * track-info dialog, the status line and the refresh-action state after recreation.
     */
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_TRACK_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean debugMode = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Position of this class among the package-qualified names in R.array.activity_000_classes,
     * found in onCreate; -1 until found. Used to look up the screen title for share text.
     */
    int activityIndex = -1;

    private int toolbarColor;

    /**
     * Sound request remembered across the permission dialogs, the write-settings screen and the
     * permission result. Both are -1 when nothing is pending, and every end of the flow, granted
     * or not, resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives, so onStart does not bind again while a connection is on its way; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcast;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no-track string to decide whether a new now-playing text may replace
     * it, and it is saved and restored with the instance state.
     */
    private String statusText;
    private boolean titleBlinkOn = false;

    private final Handler mainHandler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible; startTitleBlink posts
     * this task on the blinker's handler for a paused track and stopTitleBlink removes it and
     * forces the view visible again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Track index taken from the start intent's AutoPlayTrack extra, -1 for none. It is consumed
     * by whichever runs first with both a playlist and a service present: the playback connection
     * or refreshPlaylistView.
     */
    private int pendingAutoPlayIndex = -1;
    private int displayRotation = -1;

    private boolean retainingConfig;

    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Ticks the seek bar and current time once a second while the service plays. A position of -1
     * from the service shows 0:00. It stops on its own once isPlaying turns false, because it only
     * reposts itself while playing; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * needRefreshAction keeps the refresh item in the options menu for expandable playlists.
     * refreshing remembers a refresh animation that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    /**
     * Receives the bound AudioService. Once connected, it either gives the service this screen's
     * playlist when the service has none, or, when the service already holds an equal list, adopts
     * the service's instance so screen and service share one object and its current index. A
     * service holding a different list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service behind serviceRef; get() may yield null, which is why
            // the code below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this same list restores the blinking time display after the
            // screen is rebuilt.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // Auto-play from the start intent is consumed here only when both a playlist and
                // the service exist. If the playlist arrives later, refreshPlaylistView consumes
                // it instead. As there, it never interrupts running playback or a pause of this list.
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: opened with AutoPlayTrack 3 while the service is stopped: track 3 plays
                // and the index is cleared so a later reconnect does not play it again. If the
                // service is playing anything, or paused on this list, the request is dropped
                // without playing.
                if (pendingAutoPlayIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Receives the bound AudioCacheService, then brings its cache up to date in a fixed order:
     * switch to the private cache file, merge the public one, then start a CacheSyncTask that
     * checks every playlist entry against the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Must run before the merge: mergeCacheFromPublicAndDelete skips a file whose name
            // equals the service's current file name, and after this call that name is the private
            // file's.
            loadCacheFromPrivate("audio_cache.dat");
            mergeCacheFromPublicAndDelete("Audio479255_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio479255.this;
            // The task is kept so onStop can cancel it.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private CacheCallbacks cacheBinding;
    /**
     * trackInfoView is the inflated body of the info dialog, kept so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset. The trackInfo strings are what the
     * dialog shows; an empty or null field hides its whole section.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched and the task fetching it. Both are cleared when the info
     * is shown or the progress dialog is cancelled, and onDestroy cancels the task.
     */
    AudioItem pendingTrack;
    Loadable pendingTrackTask;
    /**
     * Compared with a live stream's url by isNewTrackHtml; only a different url starts a fresh url
     * fetch. Declared volatile so a value written on another thread is seen here.
     */
    volatile String lastTrackHtml;
    /**
     * Message recorded by TrackInfoResultListener when a fetch ends in one of its two error
     * statuses.
     */
    String metadataErrorMessage;

    /**
     * Reflects AudioService broadcasts in the player controls. Every broadcast is dropped while
     * the service plays a different list than the screen's, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audio479255.this.isPlayingCurrentPlaylist())
                return;
            if (ACTION_STATE_CHANGED.equals(action)) {
                final String s = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.STATE");
                // AudioService.PlaybackState.valueOf needs the exact enum name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(s)) {
                case Preparing:
                    if (Audio479255.this.audioService != null)
                        Audio479255.this.setTrackTitle(Audio479255.this.audioService.getNowPlayingText());
                    Audio479255.this.updatePlayPauseButtons(true);
                    Audio479255.this.stopTitleBlink();
                    if (Audio479255.this.seekBar != null)
                        Audio479255.this.seekBar.setProgress(0);
                    Audio479255.this.setCurrentTimeText("0:00");
                    break;
                // On stop the progress returns to zero and the title is blanked, unless it already
                // shows the no-track text, which is left standing.
                case Stopped:
                    Audio479255.this.resetProgress();
                    Audio479255.this.updatePlayPauseButtons(false);
                    Audio479255.this.stopTitleBlink();
                    if (Audio479255.this.statusText != null && !Audio479255.this.statusText.equals(Audio479255.this.getString(R.string.no_track)))
                        Audio479255.this.setTrackTitle("");
                    break;
                case Playing:
                    Audio479255.this.refreshPlaybackUi();
                    Audio479255.this.updatePlayPauseButtons(true);
                    Audio479255.this.stopTitleBlink();
                    break;
                case Paused:
                    Audio479255.this.updatePlayPauseButtons(false);
                    Audio479255.this.startTitleBlink();
                    break;
                default:
                    break;
                }
                // Rows redraw after every state change, since each row can show whether it is the
                // playing track.
                RecyclerView.Adapter adapter = Audio479255.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (Audio479255.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.SEEK_POSITION", 0);
                    Audio479255.this.seekBar.setProgress(position);
                    Audio479255.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio479255.this.audioService != null && Audio479255.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio479255.this.statusText != null && !Audio479255.this.statusText.equals(Audio479255.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = Audio479255.this.getString(R.string.no_track);
                }
                Audio479255.this.setTrackTitle(text);
            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ERROR_MESSAGE");
                if (message != null)
                    Audio479255.this.setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded reply replaces the screen's
     * playlist with the manager's current one, carrying over the stored repeat and shuffle modes,
     * and gives it to the service; a not-loaded reply starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean replaceCurrent = true;

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // replaceCurrent becomes false when there is no service or the service already
                // holds a list that differs from the screen's. A service with no list at all still
                // receives the new one.
                if (Audio479255.this.audioService == null || Audio479255.this.audioService.getPlaylist() != null && !Audio479255.this.audioService.getPlaylist().isSameAs(Audio479255.this.playlist))
                    replaceCurrent = false;
                // The modes are read before this.playlist is replaced, so the user's choice
                // survives the reload.
                final Playlist.RepeatMode fromRepeatMode = Audio479255.this.getRepeatMode();
                final Playlist.ShuffleMode fromShuffleMode = Audio479255.this.getShuffleMode();
                final Playlist currentPlaylist = Audio479255_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio479255.this.playlist = currentPlaylist;
                    Audio479255.this.playlist.repeatMode = fromRepeatMode;
                    Audio479255.this.playlist.shuffleMode = fromShuffleMode;
                    // Runs after this.playlist is set, so inside syncServicePlaylist the
                    // comparison is between the new list and the service's list; the playing
                    // track's index is carried into the new list before the service gets it.
                    Audio479255.this.syncServicePlaylist(Audio479255.this.playlist);
                    Audio479255.this.refreshPlaylistView();
                    Audio479255.this.updateShuffleIcon(Audio479255.this.getShuffleMode());
                    Audio479255.this.updateRepeatIcon(Audio479255.this.getRepeatMode());
                    // Only the loaded case saves straight away; the expand request already asks
                    // the manager to save after expanding.
                    Audio479255.this.savePlaylist();
                    if (replaceCurrent) {
                        Audio479255.this.audioService.setPlaylist(Audio479255.this.playlist);
                        Audio479255.this.audioService.startPosition = 0;
                    }
                    Audio479255.this.refreshPlaybackUi();
                    if (Audio479255.this.audioService != null && Audio479255.this.isPlayingCurrentPlaylist() && Audio479255.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        Audio479255.this.startTitleBlink();
                }
                return;
            }

            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio479255.this.expandPlaylist();
                return;
            }

            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                if (Audio479255.this.audioService == null || Audio479255.this.audioService.getPlaylist() != null && !Audio479255.this.audioService.getPlaylist().isSameAs(Audio479255.this.playlist))
                    replaceCurrent = false;
                final Playlist.RepeatMode fromRepeatMode = Audio479255.this.getRepeatMode();
                final Playlist.ShuffleMode fromShuffleMode = Audio479255.this.getShuffleMode();
                final Playlist currentPlaylist = Audio479255_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio479255.this.playlist = currentPlaylist;
                    Audio479255.this.playlist.repeatMode = fromRepeatMode;
                    Audio479255.this.playlist.shuffleMode = fromShuffleMode;
                    Audio479255.this.syncServicePlaylist(Audio479255.this.playlist);
                    Audio479255.this.refreshPlaylistView();
                    Audio479255.this.updateShuffleIcon(Audio479255.this.getShuffleMode());
                    Audio479255.this.updateRepeatIcon(Audio479255.this.getRepeatMode());
                    if (replaceCurrent) {
                        Audio479255.this.audioService.setPlaylist(Audio479255.this.playlist);
                        Audio479255.this.audioService.startPosition = 0;
                    }
                }
                // Runs whether or not the manager had a playlist, so the spinner never outlives an
                // expansion.
                Audio479255.this.stopRefreshAnimation();
                return;
            }

            if (ACTION_PLAYLIST_SAVED.equals(action)) {
                return;
            }

            if (ACTION_PLAYLIST_ERROR.equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only an expansion error stops the refresh spinner; other statuses are
                    // ignored. The STATUS extra must hold an exact PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio479255.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the files on storage and with what the
     * player is doing, for each item in the playlist, off the main thread. It returns true when
     * any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio479255 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean externalStorage;
                String state = Environment.getExternalStorageState();
                // Both mounted and read-only mounted storage count as present, since the files
                // only need to be checked for existence.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorage = false;
                } else {
                    externalStorage = true;
                }
                boolean connected = ConnectivityChecker.isConnected();
                AudioItem playingItem;
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A service on another list contributes an empty item, so no row below is
                    // matched as the playing one.
                    playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop at
                    // the next item.
                    for (int i = 0; i < size; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean playingItemIsMatch = false;
                                if (playingItem != null && item.url != null && playingItem.url != null)
                                    playingItemIsMatch = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));

                                if (activity.cacheService.hasEntry(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    // A downloaded flag with no file on storage is cleared. An
                                    // entry whose status says DOWNLOADED but without the flag gets
                                    // the flag when the file exists, or falls back to status NONE
                                    // when it does not.
                                    if (cacheItem.downloaded) {
                                        if (!(externalStorage && activity.isCacheFileAvailable(cacheItem.localFile))) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalStorage && activity.isCacheFileAvailable(cacheItem.localFile))
                                            activity.cacheService.setItemFlag(url, true);
                                        else
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        changed = true;
                                    }

                                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                    // Queued downloads are restarted only when connected and only
                                    // for downloadable, non-live items. A stale PLAYING or
                                    // STREAMING mark on a row that is not the playing track
                                    // becomes STOPPED.
                                    if (connected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream())
                                            activity.cacheService.queueDownload(item.url);
                                    } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlayingPlaylist || !playingItemIsMatch) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The playing row is marked STREAMING or PLAYING by the service's
                                // streaming flag, or PAUSED; a stopped service leaves its mark as
                                // set above.
                                if (isPlayingPlaylist && playingItemIsMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming())
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                        else
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (activity.cacheService.hasEntry(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        if (!(externalStorage && activity.isCacheFileAvailable(cacheItem.localFile))) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalStorage && activity.isCacheFileAvailable(cacheItem.localFile))
                                            activity.cacheService.setItemFlag(url, true);
                                        else
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is even if it changed entries.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers registered in onStart and removed in
        // onStop.
        localBroadcast = LocalBroadcastManager.getInstance(Audio479255.this);

        setToolbarTitle(R.string.Audio479255_activity_title);

        // The controls are inflated from a stub; NO_ID as the inflated id keeps the inner layout's
        // own view ids, which the findViewById calls below look up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: if the array's entry at position 2 plus the package prefix equals this class's
        // full name, activityIndex becomes 2; with no match it stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int count = activityClasses.length;
            for (int i = 0; i < count; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean doRefresh = false;
        // Restored fields bring back the info dialog contents, the status line and refresh state.
        // A restored pending track sets doRefresh so the playlist load below uses a zero maximum
        // age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastTrackHtml = savedInstanceState.getString(STATE_LAST_TRACK_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            if (pendingTrack != null)
                doRefresh = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            pendingAutoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already busy, no new request is sent; its broadcast will arrive
        // later. On a fresh start expandability is worked out here, while a recreated screen keeps
        // the restored flags.
        if (Audio479255_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(Audio479255.this);
            if (Audio479255_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(Audio479255.this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero maximum age is asked for while track info was showing or pending,
                // otherwise one day.
                startPlaylistLoad(showingTrackInfo || doRefresh ? 0L : ONE_DAY_IN_MILLISECS);
            } else {
                // A plain list is built straight from the four resource arrays and shown at once,
                // with the stored shuffle and repeat modes.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = PLAYLIST_SOURCE;
                builder.sourceType = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
                final Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio479255_track_files),
                        resources.getStringArray(R.array.Audio479255_track_titles),
                        resources.getStringArray(R.array.Audio479255_track_descriptions),
                        resources.getStringArray(R.array.Audio479255_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation at creation is recorded in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();

        // NO_ID makes applyColorTheme take the text colour from the toolbar theme.
        applyColorTheme(View.NO_ID);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, scrolls to the saved list
     * position and, if both a playlist and a service exist, plays a pending auto-play track. As in
     * the playback connection, playback only starts when the service is stopped or paused on
     * another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll index comes from the activity's own preferences, written by
        // savePlaybackState.
        final SharedPreferences prefs = Audio479255.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from preferences, defaulting to OFF when nothing is stored. The
     * playlist, the service and finally OFF are used only when no preferences object is returned.
     * valueOf requires the stored text to be an exact RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same resolution as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info fetch so its callbacks find no pending work.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's preferences. When no row is fully visible, -1 becomes 0 so the restore scrolls to
     * the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            final SharedPreferences prefs = Audio479255.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        ed.putInt(PREF_CURRENT_TRACK, currentTrackIndex);
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio479255_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Every binding and receiver set up in onStart is undone here. The cached title view and
        // seek bar are dropped so the next onStart looks them up again.
        if (serviceBound) {
            unbindService(this.playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded: an EXPANDED status expands again, a SAVED status
        // loads the stored file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            ConsentChecker.refresh();
            final PlaylistStatus status = Audio479255_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(ONE_DAY_IN_MILLISECS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on every start; the bind intent below still sends type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then fills audioService.
            final Intent startServiceIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.audio.action.START", null, Audio479255.this, AudioService.class);
            startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Set at once, so a second onStart before the connection arrives binds once and onStop unbinds.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(ACTION_STATE_CHANGED);
            stateFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            stateFilter.addAction(ACTION_POSITION_CHANGED);
            stateFilter.addAction(ACTION_TRACK_CHANGED);
            stateFilter.addAction(ACTION_ERROR);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(ACTION_RINGTONE_SET);
            stateFilter.addAction(ACTION_RINGTONE_ERROR);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            stateFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            stateFilter.addAction(ACTION_PLAYLIST_SAVED);
            stateFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            stateFilter.addAction(ACTION_PLAYLIST_ERROR);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        // Before the service connects audioService is null, so this shows the idle state until
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Redraws the controls from the service. With no service, or a service on another list,
     * everything resets to zero times and the no-track title. Otherwise duration, position and
     * title come from a prepared service and the once-a-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when the title is missing or shows the
            // no-track string, so an error message set by a broadcast stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            final int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. Only user drags seek, and only when the service
        // plays this list; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && Audio479255.this.audioService != null) {
                    if (Audio479255.this.isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    Audio479255.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Shows exactly one of play and pause. A playing service on another list still shows play,
     * since isPlaying is cleared unless the current playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only for a non-empty path whose file exists where the cache service maps it.
     */
    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, mounted storage, a
     * playlist, a valid index, that the item is not a live stream and that a ringtone is only set
     * on a device with a phone. Each failed check shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the sound type; the
                        // folder lets it find files bundled relative to the playlist.
                        setRingtoneIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The manager reads the static current playlist when the save intent runs, so it is set before
     * the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.SAVE", null, this, Audio479255_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio479255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist current = playlist;
                boolean same = true;
                if (current != serviceList) {
                    if (current != null) {
                        if (!ObjectHelper.equal(serviceList.name, current.name) || !ObjectHelper.equal(serviceList.id, current.id)
                                || !ObjectHelper.equal(serviceList.source, current.source) || !ObjectHelper.equal(serviceList.folder, current.folder)
                                || !ObjectHelper.equal(serviceList.shuffleMode, current.shuffleMode) || !ObjectHelper.equal(serviceList.expandMode, current.expandMode)
                                || !ObjectHelper.equal(serviceList.repeatMode, current.repeatMode) || !ObjectHelper.equal(serviceList.ownerClassName, current.ownerClassName)
                                || !ObjectHelper.equal(serviceList.items, current.items) || !ObjectHelper.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the item is searched in the new list, first by equals and then by
                    // url ignoring case; example: playing a track at index 2 whose url now sits at
                    // index 5 selects 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so the rows show it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio479255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Asks the user to allow writing system settings, remembering the request and track first. OK
     * opens the system screen for this package with REQ_WRITE_SETTINGS; Cancel or dismissal clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev786971.fatimatachtoukt.app909825"));
                    startActivityForResult(intent, REQ_WRITE_SETTINGS);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen re-checks the grant instead of trusting resultCode,
        // and on success continues with the storage permission step for the remembered track.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. With storage permission granted it calls setAsSound at once.
     * Otherwise it requests the permission using the same request code, so
     * onRequestPermissionsResult can map the answer back to the sound type, first showing a
     * rationale dialog when the system suggests one.
     */
    private void requestPermissionAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // pendingRequestCode is read at click time, which holds the code
                            // stored at the start of this method.
                            ActivityCompat.requestPermissions(Audio479255.this, new String[]{permission}, pendingRequestCode);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            switch (requestCode) {
            case REQ_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, counts as denied. Any answer
        // clears the pending request.
        switch (requestCode) {
        case REQ_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQ_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQ_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view cannot be found, so saving the instance keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One Toast is reused, so a new message replaces the previous text instead of queuing another
     * toast. Null or empty messages are ignored.
     */
    protected void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(Audio479255.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView; closing it
     * by OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the running
     * fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio479255.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio479255.this.showingTrackInfo = false;
                }
            }).create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio479255.this.pendingTrackTask != null) {
                        Audio479255.this.pendingTrackTask.cancel(true);
                        Audio479255.this.pendingTrackTask = null;
                        Audio479255.this.pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled each time it is shown. Each optional section hides its
        // heading, divider and text together when the field is empty.
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new text has been
                        // laid out; scrolling now would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Starts the fetch matching the pending track's kind: a url lookup for live streams
            // with a new url, metadata reading for bundled assets, and a file lookup for other
            // tracks. A live stream with an unchanged url shows basic info at once.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewTrackHtml(track.url)) {
                        pendingTrack = track;
                        final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {

                            @Override
                            public void onFinished(ListenerStats stats) {
                                Audio479255.this.showTrackInfo(track, stats);
                            }

                            @Override
                            public void onError() {
                                Audio479255.this.showTrackInfo(track, ListenerStats.empty());
                            }
                        };
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callbacks);
                        pendingTrackTask = urlTask;
                        urlTask.execute(new String[] { track.url });
                    } else {
                        showTrackInfo(track, ListenerStats.empty());
                    }
                } else {
                    pendingTrack = track;
                    final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {

                        @Override
                        public void onFinished(ListenerStats stats) {
                            Audio479255.this.showTrackInfo(track, stats);
                        }

                        @Override
                        public void onError() {
                            Audio479255.this.showTrackInfo(track, ListenerStats.empty());
                        }
                    };
                    // Bundled assets are opened from the asset folder, prefixed with the playlist
                    // folder when one is set; a recreated screen may still wait for its playlist.
                    // If the file cannot be opened, the basic info is shown instead, posted to the
                    // main thread.
                    if (track.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(new TrackMetadataListener(this, track));
                        pendingTrackTask = metadataTask;
                        try {
                            String file = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrack = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio479255.this.showTrackInfo(track, ListenerStats.empty());
                                    }
                                });
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callbacks);
                        pendingTrackTask = fileTask;
                        fileTask.execute(new String[] { track.url });
                    }
                }
            } else {
                // With no pending track, for example after a cancel, the progress dialog is
                // removed by a posted call once this prepare step has finished.
                if (mainHandler != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
            break;
        default:
            break;
        }
    }

    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastTrackHtml);
    }

    /**
     * The running flag keeps a second pause from posting the task twice.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stopping also forces the time visible, since the blink may have left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null || currentTimeView == null)
            return;
        TitleBlinker blinker = titleBlinker;
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a fetch and shows the info dialog. The work is posted to the main thread because task
     * callbacks may arrive elsewhere. With stats, the title gains the server title after two line
     * separators, for example title T and server title S give T, a blank line, then S, and a
     * listener summary fills the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTrackTask = null;
        pendingTrack = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = stats.getServerTitle().length() > 0 ? item.title + br + br + stats.getServerTitle() : item.title;
                        // Status reads online when stats.status is non-zero, followed by listener
                        // counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(br)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                                .append(br)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                                .append(br)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                                .append(br)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate))
                        .toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.url);
                }
            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the action bar with its own icon, or removed when disabled.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed left refreshing true; the animation starts
        // now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item; unknown repeat modes
                // check off.
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view. Without the item the request is remembered in
     * refreshing for onCreateOptionsMenu; with it, refreshing is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshing = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can scroll back
                // to it.
                savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text plus the url of a remote
                // item, or from the playlist's current item when the service is not prepared. If
                // both give nothing, a listening-to text with the screen title is used.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this
                            .audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig stays true until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingTrack);
        outState.putString(STATE_LAST_TRACK_HTML, lastTrackHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written and onCreate reads 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 leaves the controls background unchanged; the text colour is
        // applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Tints the controls. NO_ID takes the text colour from the toolbar theme. defaultTint is used
     * for play, pause, previous, next, title and times, while activeTint, the theme's secondary
     * text colour, marks shuffle and repeat when they are off.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == View.NO_ID) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                defaultTint = textColor;
            }
        } else
            defaultTint = textColor;

        activeTint = defaultTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTint);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTint);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultTint);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Views looked up lazily on first use; onStop and playTrack set some to null so they are found
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;

    @Override
    public final void onItemClick(int pos) {
        if (pos < 0)
            return;

        playTrack(pos);
    }

    /**
     * Selects and plays one track. The item is read from the adapter's playlist, and nothing
     * starts unless that item exists and a service is bound. The service gets this screen's
     * playlist, then the play action with the index; if the connection is gone, the service is
     * bound again and the connection refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Dropped so the next lookup finds the title view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and playlist, updates the icon and stores the mode; a
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = Audio479255.this.getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF is drawn in the secondary tint and both repeating modes in the default tint; ONE_TRACK
     * also swaps in the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = defaultTint;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists and stores it. The service's list takes a copy of the
     * screen's shuffle order when sizes match or it has no items, so both play in the same order.
     * Example: 10 tracks here and 12 there makes the service shuffle on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean replaced = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (serviceList.items == null || serviceList.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.items.size())) {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    replaced = true;
                }
                if (!replaced)
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SHUFFLE keeps the current drawable and uses the default tint; SEQUENTIAL resets the drawable
     * and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the stored playlist file; maxAge goes in the MAX_AGE_MILLISECS
     * extra.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.LOAD", null, this, Audio479255_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager. A builder playlist without tracks is set as the
     * manager's current list, the four resource array ids are passed for it to fill in, and the
     * result is saved afterwards. The EXPANDED or ERROR reply stops the spinner.
     */
    private void expandPlaylist() {
        final Intent refreshService = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479255_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = PLAYLIST_SOURCE;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio479255_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshService.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479255_track_files);
        refreshService.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479255_track_titles);
        refreshService.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479255_track_descriptions);
        refreshService.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479255_track_types);
        refreshService.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        refreshService.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshService);
        startRefreshAnimation();
    }

    /**
     * Builds listening-to text as title, then album, artist and year in parentheses, then the url
     * for remote items. Example: title T with artist A and year Y gives T (A, Y). A missing title
     * falls back to the url; with neither, the listening-to text wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear)
                        name += year;
                    name += ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0)
                        name += " ";
                    name += item.url;
                }
                nowPlaying = name;
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
     * refuses ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.prev:
                // When the service plays another list, previous and next only move this list's
                // selection and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.play:
                // Play gives the service this screen's list and starts at its current index, or 0
                // with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this
                            .audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this
                            .audioService.getClass()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone())
                menu.add(RINGTONE_ID, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_ID, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_ID, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_ID, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry row positions; -1 is left to the base class.
        final int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Downloads a track and plays it when done. A PendingIntent to AudioService's play
            // action carries the index, playlist id, manager prefix, title and a reload
            // PendingIntent; it goes to the bound cache service, or inside a download intent when
            // the service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent callbackIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.audio.action.PLAY", null, this, AudioService.class);
                        callbackIntent.putExtra(EXTRA_TRACK_INDEX, pos);
                        callbackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (thisPlaylist != null) {
                            callbackIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        callbackIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PLAYLIST_MANAGER_PREFIX", Audio479255_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            callbackIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TITLE", title);
                        }
                        Intent reloadIntent = Audio479255_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        callbackIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        PendingIntent callback = PendingIntent.getService(this, requestCode, callbackIntent, 0);
                        if (callback != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, callback);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY_INTENT", callback);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 13:
                // Sends a cancel to the downloader only for a url that is queued or downloading in
                // the cache map.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String url = audioItem.url;
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(EXTRA_FROM_URI, url);
                                cancelIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 18:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    // Resets the remembered position: for the current track of this list it also
                    // seeks the player to 0; otherwise only the cache's stored position is
                    // cleared.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getTrackId(pos), 0);
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackId(pos), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 15:
            case 14:
                playTrack(pos);
                break;
            // Each sound entry goes through the write-settings check before the storage permission
            // step.
            case RINGTONE_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSetSound(REQ_SET_RINGTONE, pos);
                    else
                        requestWriteSettingsPermission(REQ_SET_RINGTONE, pos);
                }
                break;
            case NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSetSound(REQ_SET_NOTIFICATION, pos);
                    else
                        requestWriteSettingsPermission(REQ_SET_NOTIFICATION, pos);
                }
                break;
            case ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSetSound(REQ_SET_ALARM, pos);
                    else
                        requestWriteSettingsPermission(REQ_SET_ALARM, pos);
                }
                break;
            case SHARE_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // The pending track is read by onPrepareDialog, which starts the fetch.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Points the cache service at filename. With no map it only switches files. With a map but no
     * current file it switches with true as the second argument. With a different current file,
     * that file is saved and its map unregistered first. The same name does nothing.
     */
    private void loadCacheFromPrivate(String filename) {
        AudioCacheService service = cacheService;
        if (filename.length() > 0) {
            if (service.cacheMap != null) {
                if (!filename.equals(service.currentFileName)) {
                    if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                        service.setCurrentFile(filename, true);
                    } else {
                        service.saveCache(service.currentFileName);
                        AudioCacheService.registerMap(service.currentFileName, null);
                        service.setCurrentFile(filename, false);
                    }
                }
            } else {
                service.setCurrentFile(filename, false);
            }
        }
    }

    /**
     * Starts AudioCacheLoader to merge filename into the cache and delete it. Nothing happens for
     * an empty name, a file the service reports as not found, or the service's current file.
     */
    private void mergeCacheFromPublicAndDelete(String filename) {
        AudioCacheService service = cacheService;
        if (filename.length() > 0 && !AudioCacheService.isNotFound(service, filename)
                && !filename.equals(service.currentFileName)) {
            Intent intent = new Intent(service, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.MERGE_AND_DELETE", true);
            service.startService(intent);
        }
    }

    // What showTrackInfo does besides the fields that the track-info listeners below fill in.
    void applyTrackInfo() {
        pendingTrackTask = null;
        pendingTrack = null;
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoScrollY = 0;
    }

    interface ItemFetcher {
        interface ResultListener {
            void onResult(ListenerStats result);

            void onError(String resultMessage, int resultStatus);
        }
    }

    /**
     * Forwards fetch results to showTrackInfo with its item.
     */
    static final class TrackInfoResultListener implements ItemFetcher.ResultListener {
        final Audio479255 activity;
        final AudioItem item;

        TrackInfoResultListener(Audio479255 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ListenerStats result) {
            // if we got a result, call the method to process it
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String resultMessage, int resultStatus) {
            // if the result was negative, record the result message for display
            // later
            if ((resultStatus == -3) || (resultStatus == -1))
                activity.metadataErrorMessage = resultMessage;
        }
    }

    // listener for when the track metadata arrives
    static final class TrackMetadataListener implements MetadataListener {
        final Audio479255 activity;
        final AudioItem item;

        TrackMetadataListener(Audio479255 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackInfo) {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = item.title;
            if(trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }
            activity.trackInfoDescription = item.description;
            activity.applyTrackInfo();
            // Set before refreshPlaybackUi so the controls are refreshed with the info already
            // marked as shown.
            activity.showingTrackInfo = true;
            activity.refreshPlaybackUi();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    // shows the track info without metadata
    static final class BasicTrackInfo implements Runnable {
        final Audio479255 activity;
        final AudioItem item;

        BasicTrackInfo(Audio479255 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as the metadata listener's null case, except refreshPlaybackUi runs
            // before showingTrackInfo is set.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.refreshPlaybackUi();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoDescription = item.description;
            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows a toast instead of the info.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio479255 activity;

        TrackInfoFailure(Audio479255 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // give up on the track info
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // showingTrackInfo and the info fields are left untouched, so nothing of this track is
            // displayed.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
