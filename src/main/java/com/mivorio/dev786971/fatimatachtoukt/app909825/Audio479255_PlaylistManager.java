/*
 * Runs playlist work on the background worker thread of an IntentService. Each start intent
 * carries a LOAD, EXPAND, SAVE or CANCEL action, and onHandleIntent dispatches it to one of three
 * jobs: loading a stored playlist file, expanding the current playlist with tracks from
 * string-array resources, or writing that playlist to a private file. Results go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. The last loaded or
 * expanded playlist lives in a static field shared by every instance. The status is mirrored into
 * private shared preferences so the static helpers can read it without an instance. Cancellation
 * arrives through onStartCommand on the main thread and sets volatile flags that the worker checks
 * after its steps.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlist loading, saving, and expanding. All operations take place in the
 * background.
 */
public class Audio479255_PlaylistManager extends IntentService {

    /**
     * The current status of the playlist. See {@link PlaylistStatus} for
     * setting values.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance; written after a successful load or expand
     * and read by SAVE, EXPAND and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The file object of the load or save in progress; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the expand in progress, kept in a field so a cancel request or onDestroy can
     * cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it before reporting a
     * result.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so every broadcast sent below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * @return the prefix of the playlist manager names
     */
    public static String getPrefix() {
        // Leading part of every action and broadcast name used here; the extra keys use a shorter
        // form without the Audio479255 segment.
        return "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.";
    }

    /**
     * Returns the playlist stored by the last successful LOAD or EXPAND, or one set through
     * setCurrentPlaylist; null before any of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
        Make service intent for loading playlist
     */

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Explicit intent that targets this service with the LOAD action and no data URI.
        Intent serviceIntent =  new Intent(
                "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.LOAD",
                null,
                context,
                Audio479255_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME",playlistFileName);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, since any
        // value at or below zero skips the age check.
        serviceIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
        return serviceIntent;
    }

    /**
     * EXPAND and SAVE act on whatever this stores, since both read the shared field.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /*
        Helper to find out if expanding is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component, even when no service instance is running.
        return(loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /*
        Helper to find out if loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Same preference-based check, true for either of the two in-progress states that involve
        // loading or expanding.
        final PlaylistStatus status = loadStatus(context);
        return((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    /*
        Helper to find out if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /*
        Reads the manager status stored in the preferences
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preference file name that setStatus writes to, so the two must change together.
        final SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager",
            MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored string is turned back into the enum constant by
        // its name.
        if((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Construct.
     */
    public Audio479255_PlaylistManager() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("Audio479255_PlaylistManager");
    }

    /*
    Called after creation but before anything else
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
        Called when intent is received
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and
        // SAVE queued together run in that order.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.LOAD".equals(action)) {
                // loadPlaylist overwrites this with FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
                // FAILED file counts as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, one day; createLoadIntent
                // always sends 0 instead.
                long ageMillis = intent.getLongExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name skips loading and goes straight to ERROR_LOADING with an
                // error broadcast.
                if ((filename != null) && (!("".equals(filename))) ) {
                    Playlist newlyLoadedPlaylist = loadPlaylist(filename, ageMillis);
                    // Cancellation is checked after loading finishes, so a cancelled load is
                    // reported as CANCELLED_LOADING even if a playlist came back, and the shared
                    // playlist stays unchanged.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null means loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING,
                        // and that status name is sent with the not-loaded broadcast.
                        if (newlyLoadedPlaylist != null) {
                        /*
                        * broadcast message that playlist
                        is loaded
                        * */
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = newlyLoadedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.PLAYLIST_ID",
                                    newlyLoadedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // EXPAND works on the shared playlist and adds tracks built from four parallel
                // string arrays whose resource ids come from extras.
                if ("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        // Captured from the original so the cancel and error broadcasts below can
                        // name it even when no expanded playlist was built.
                        String playlistId = playlist.id;
                        int filesResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILES_RES_ID",
                                        0);
                        int titlesResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.TITLES_RES_ID",
                                        0);
                        int descriptionsResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0);
                        int trackTypesResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        0);
                        String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME");
                        // An empty filename disables saving; a null filename passes this test and
                        // reaches savePlaylist, which then reports ERROR_SAVING.
                        boolean saveAfterExpanding =
                                !("".equals(filename)) &&
                                        intent.getBooleanExtra(
                                                "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                false);
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this point skips building altogether.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // New builder with the same id and name; playback mode, shuffle
                                // order, track index and position are copied from the original so
                                // its playback state carries over to the expanded list.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] description = resources.getStringArray(descriptionsResId);
                                String[] trackType =resources.getStringArray(trackTypesResId);
                                expander.playbackMode = playlist.playbackMode;
                                expander.shuffleOrder = playlist.shuffleOrder;
                                expander.trackIndex = playlist.trackIndex;
                                expander.trackPosition = playlist.trackPosition;
                                expandedPlaylist = expander
                                        .addTracks(files,titles,description,trackType)
                                        .build();
                            }
                        }
                        // Checked before the success case, so a builder cancelled mid-build
                        // reports CANCELLED_EXPANDING even if build returned a playlist.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion; the
                            // shared field is swapped to the expanded one only after this call.
                            AudioService.onPlaylistExpanded(playlist);
                        /*
                         * broadcast message that playlist is expanded
                         * */
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on getCurrentPlaylist returns the expanded playlist, and
                            // the broadcast carries its id.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                            // Saving runs after the broadcast on the same worker thread, so its
                            // SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // No shared playlist to expand, so the error broadcast carries neither
                        // filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,null);
                    }
                } else {
                    if ("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // SAVE writes the shared playlist; savePlaylist sets SAVING again itself
                        // and reports an error if the playlist or filename is missing.
                        savePlaylist(
                                currentPlaylist,
                                intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME"));
                    } else {
                        // When the queued CANCEL intent reaches the worker there is nothing left
                        // to do, since onStartCommand already acted on it on the main thread.
                        if ("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.CANCEL".equals(action)) {
                         // cancelling is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }
    /*
     * Called by the system every time a client explicitly starts the service
     * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if((intent != null) &&("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Requests that the service stop, which leads the system to call onDestroy below.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the manager status is SAVING the file is left untouched; otherwise a file still in
        // LOADING or SAVING state is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // set file state to cancelling
            if ((playlistFile != null) &&
                    ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
                            (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        // if using a playlist expander, cancel it
        if (expander != null) {
            // Only a builder that has not finished, PENDING or RUNNING, is cancelled.
            if ((expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING) ||
                    (expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
               expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Sets the status of the manager as it moves through the various states.
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // set status
        status = newStatus;
        // update preferences to indicate current status
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager",
                MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /*
        Does load playlist task
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only for a readable file within the age limit; every other outcome
        // returns null after setting a status that says why.
        Playlist result = null;

        // Stored in the field before loading so a cancel from the main thread can reach this file
        // while load runs.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is read before the load, so a slow load does not add to the computed age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled()) {
                // don't bother, the load was cancelled
            } else if (playlistFile.state ==
                    Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // already tried to load (like a bad playlist)
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Example: with a timestamp of 1000 and a current time of 5000 the age is 4000; a
                // max age of 3000 gives STALE, while 4000 or 0 gives FRESH. A timestamp later than
                // now gives a negative age, which counts as stale unless the max age is zero or
                // less.
                long age = currentTimeMillis - playlistFile.timestamp;
                if ((maxAgeMillis <= 0) ||
                        ((age >= 0) && (age <= maxAgeMillis))) {
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass, so a
            // missing file reports NOT_FOUND rather than a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(result);
    }

    /**
     * Sends the generic error broadcast with the current status name, adding filename and playlist
     * id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist to a file.
     * @param p the playlist to save.
     * @param filename the name of the file to save the playlist in.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Validated first so no file is opened for a null playlist or a missing or empty name.
        if ((p == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // save the playlist in the file
        playlistFile = new Playlist.PlaylistFile(p);
        try {
                // mark the state of the file as saving
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
            // Declared outside the try so the finally block can flush and close the stream even
            // when write fails.
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(out);
                // mark the state of the file as saved
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
            } catch (IOException e) {
                // mark the state of the file as failed
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                // Rethrown so the outer handler sets ERROR_SAVING and broadcasts the error after
                // the stream is closed.
                throw e;
            } finally {
                // Flush is attempted before close, and the nested finally still closes the stream
                // if flushing throws; an exception from either goes to the outer catch.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistStatus.SAVED);
        /*
         * broadcast message
         * */
        Intent broadcastIntent =
                new Intent();
        broadcastIntent
                .setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.Audio479255.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.PlaylistManager.extra.FILENAME", filename);
        broadcastManager
                .sendBroadcast(broadcastIntent);
    }
}
