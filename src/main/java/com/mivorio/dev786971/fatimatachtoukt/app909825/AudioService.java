/*
 * Plays tracks as a started service. onStartCommand sends each action string to a handler, and
 * each handler ends in play, pause, resume, seek or stop. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it and picks the foreground
 * behaviour through the onEnter hooks. play builds a new MediaPlayer for each track and prepares
 * it asynchronously. onPrepared then takes audio focus, seeks to startPosition and starts.
 * AudioFocusHelper calls back into onFocusLost and onFocusGained, which duck, pause or resume. At
 * the end of a track the playlist's next() picks what follows. Screens bind to read state and hand
 * over playlists.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player behind the main screen. It plays its playlist's asset or remote tracks with
 * MediaPlayer, takes its commands as started intents and reports through local broadcasts.
 * SoundboardService changes its actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

    /**
     * Copied into playlist.playerState and broadcast by name on every change.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * requestFocus asks only from NoFocus. The state becomes Focused after the helper grants a
     * request, and returns to NoFocus on release or a full loss.
     */
    public enum FocusState {
        NoFocus, Focused
    }

    private static final String PREFIX = "com.mivorio.dev786971.fatimatachtoukt.app909825.";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for startForeground and notify, so an update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used on both channels while ducking; onFocusGained puts the volume back to 1.0.
     */
    private static final float DUCK_VOLUME = 0.2f;

    // The running main player, which a playlist loaded in the background can be handed to.
    private static AudioService instance;

    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    MediaControls controls;
    /**
     * Where the next prepared track starts, in ms. Used once, then back to 0.
     */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean resumePlayback = true;
    /**
     * Set only after a full focus loss while playing, and cleared by every setState. onFocusGained
     * therefore resumes only a pause that came from losing focus.
     */
    private boolean pausedByFocusLoss;
    /**
     * True while startForeground is in effect; setNotificationText re-posts the notification only
     * then.
     */
    private boolean foreground;
    private String notificationText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A running service that holds no playlist yet takes the loaded one.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A service that already has a playlist keeps it, and the loaded one is not applied here.
        final AudioService service = instance;
        if (service != null && service.playlist == null)
            service.setPlaylist(loaded);
    }

    public static void onPlaylistExpanded(final Playlist expanded) {
        // Nothing to do: the screen hands the expanded list over itself (syncServicePlaylist),
        // keeping the track the service is on.
    }

    /**
     * The actions come from methods rather than constants so a subclass can answer with its own
     * names; onStartCommand compares against these calls.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The soundboard flavour plays its own clips, so only the main player takes playlists.
        if (getClass() == AudioService.class)
            instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusHelper = new AudioFocusHelper(this, this);
        // NotificationChannel exists only from API 26. Earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the MediaPlayer, and with it its wake lock, and gives focus back before the
        // service goes.
        releasePlayer();
        releaseFocus();
        // The static is cleared only while it still points here, so an instance created later
        // stays registered.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START only binds, so it never arrives here; a null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                // NEXT and SKIP both do a manual advance.
                skip();
            } else if (getPreviousAction().equals(action)) {
                // An index from previous() that is not valid stops playback, through playIndex.
                if (playlist != null)
                    playIndex(playlist.previous());
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Prepared means the player holds a track it can tell the position and duration of.
     */
    public boolean isPrepared() {
        // Preparing is left out because a MediaPlayer still preparing cannot give its position or
        // duration; callers get -1 instead.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(final int ms) {
        // controls exist only from onPrepared until releasePlayer, and seeking also needs SEEK_TO
        // support.
        if (isPrepared() && controls != null && controls.supports(MediaControls.Command.SEEK_TO)) {
            controls.seek(ms);
            // The broadcast carries the position asked for, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // currentItem stays set after stop, so the Stopped check is what blanks the text.
        return state == PlaybackState.Stopped ? "" : getTrackTitle();
    }

    String getTrackTitle() {
        if (currentItem == null)
            return "";
        // A track without a title shows its url.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the next PLAY of the paused current track resumes it (the default) or starts it
     * again at startPosition. One PLAY uses the setting up.
     */
    public void setResumePlayback(final boolean resume) {
        resumePlayback = resume;
    }

    void handlePlay(final Intent intent) {
        // The setting is read and reset first, so it covers this PLAY only, even when the method
        // returns early.
        final boolean resume = resumePlayback;
        resumePlayback = true;
        if (playlist == null || playlist.size() == 0)
            return;
        // A missing or bad index falls back to the current one, or to 0 when that is negative.
        // With three tracks and no current track, PLAY without an index plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        final AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The track already on goes on playing, and a paused one resumes unless told to start over.
        if (state != PlaybackState.Stopped && AudioItem.isSame(item, currentItem)) {
            if (state != PlaybackState.Paused)
                return;
            if (resume) {
                resume();
                return;
            }
        }
        // play starts over from startPosition, which notifyPlaybackReady uses once.
        play(item);
    }

    void pause(final boolean ignoreIfStopped) {
        if (state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null)
                playlist.trackPosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Stopped && !ignoreIfStopped) {
            // A screen asking a stopped player to pause is out of date, so it is told again.
            setState(PlaybackState.Stopped);
        }
    }

    private void resume() {
        // resume starts the player whatever the focus request returns.
        requestFocus();
        player.start();
        setState(PlaybackState.Playing);
    }

    void skip() {
        if (playlist != null)
            playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    private void playIndex(final int index) {
        // An index from next() or previous() that is not valid stops playback instead of playing.
        if (playlist.isValidIndex(index))
            play(playlist.getItem(index));
        else
            stop();
    }

    void stop() {
        // The order is player, then focus, then state. setState(Stopped) reaches onEnterStopped,
        // which drops the foreground and calls stopSelf.
        releasePlayer();
        releaseFocus();
        if (playlist != null)
            playlist.trackPosition = 0;
        setState(PlaybackState.Stopped);
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the intent's data url as a one-off item; the playlist is left as it is.
     */
    void handleUrl(final Intent intent) {
        final Uri data = intent.getData();
        if (data != null)
            play(new AudioItem(data.toString(), null, null, null, null, null, AudioItem.TrackType.ON_DEMAND));
    }

    /**
     * Tells who asked (an interstitial ad about to show) which item it paused, so that item can be
     * resumed with PLAY_IF_PAUSED.
     */
    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            // The state is Playing here, so pause(true) always takes its first branch.
            pause(true);
            broadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, currentItem));
        }
    }

    void playIfPaused(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Nothing happens if another track has started since, or if the player has stopped.
        if (state == PlaybackState.Paused && item != null && AudioItem.isSame(item, currentItem))
            resume();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void play(final AudioItem item) {
        // The old player is released before currentItem changes; a released MediaPlayer fires no
        // more callbacks.
        releasePlayer();
        currentItem = item;
        // Runs before setState(Preparing), so the notification that onEnterIdle posts already
        // shows the new title.
        onSourceChanged(item.url);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // MediaPlayer holds a partial wake lock while it plays, so playback goes on with the
        // screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // AudioAttributes exist from API 21; older versions use the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            player.setAudioAttributes(getAudioAttributes());
        else
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder, a slash, then the url. openFd throws for
                // an asset stored compressed, and the catch below turns that into onError.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller owns the descriptor and may close it once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error: stop, then an ERROR
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        // controls wrap the old player, so they are dropped with it.
        controls = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The base setTrackInfo only broadcasts TRACK_CHANGED; a subclass may use the url and
        // duration.
        setTrackInfo(currentItem.url, mp.getDuration());
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // The player starts before the state becomes Playing. The now-playing text is sent while
        // the state is still Preparing, and it is not blank then.
        notifyPlaybackReady();
        setState(PlaybackState.Playing);
    }

    /**
     * Starts the prepared player at startPosition and tells the screens what is playing.
     */
    void notifyPlaybackReady() {
        controls = new MediaControls(player, currentItem);
        requestFocus();
        // With startPosition 30000 the track starts 30 s in. The reset makes the next track start
        // from the beginning.
        if (startPosition > 0 && controls.supports(MediaControls.Command.SEEK_TO))
            controls.seek(startPosition);
        startPosition = 0;
        player.start();
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A playlist track moves on by the repeat and shuffle rules; a one-off url item just ends.
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem()))
            playIndex(playlist.next(Playlist.AdvanceReason.COMPLETED));
        else
            stop();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        final String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    void setState(final PlaybackState newState) {
        state = newState;
        // Every change clears the flag, so a user pause or stop after a focus loss is not undone
        // when focus returns.
        pausedByFocusLoss = false;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playlist != null ? playlist.playbackMode.ordinal() : 0));
        switch (newState) {
            case Preparing:
                onEnterIdle();
                break;
            case Playing:
                onEnterPrepared();
                break;
            case Paused:
                onEnterPaused();
                break;
            // The default branch covers Stopped.
            default:
                onEnterStopped();
                break;
        }
    }

    private void broadcast(final Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    protected void setTrackInfo(final String path, final long duration) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    protected void onSourceChanged(final String source) {
        setNotificationText(getTrackTitle());
    }

    protected void onEnterIdle() {
        // Preparing a stream can take a while, and the service must stay alive meanwhile.
        startForegroundNotification();
    }

    protected void onEnterPrepared() {
        startForegroundNotification();
    }

    protected void onEnterPaused() {
        // The notification says the track is playing, so it goes; the system may now stop the service.
        stopForeground(true);
        // With foreground false, later text changes are kept but not posted while paused.
        foreground = false;
    }

    protected void onEnterStopped() {
        stopForeground(true);
        foreground = false;
        // Nothing left to play: the service ends once no screen is bound to it.
        stopSelf();
    }

    void setNotificationText(final String text) {
        notificationText = text;
        // Otherwise the text waits for the next startForeground.
        if (foreground)
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void startForegroundNotification() {
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        final Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.putExtra("fromNotification", true);
            // With FLAG_UPDATE_CURRENT and request code 0, a later build replaces the extras of
            // the existing PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Built anew each time: abandoning matches a request by its listener, which is always
        // focusHelper.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getPrimaryKind()).setContentType(getSecondaryKind()).build();
    }

    int getPrimaryKind() {
        // Overridable: the default usage is media.
        return AudioAttributes.USAGE_MEDIA;
    }

    int getSecondaryKind() {
        // Overridable: the default content type is music.
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @TargetApi(Build.VERSION_CODES.O)
    void requestFocus() {
        // A denied request leaves NoFocus, so the next resume or prepare asks again.
        if (focusState != FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.requestFocusRequest(getAudioFocusRequest())
                : focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)))
            focusState = FocusState.Focused;
    }

    @TargetApi(Build.VERSION_CODES.O)
    void releaseFocus() {
        if (focusState == FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.abandonFocusRequest(getAudioFocusRequest())
                : focusHelper.abandonFocus()))
            focusState = FocusState.NoFocus;
    }

    @Override
    public void onFocusLost(final boolean canDuck) {
        if (canDuck) {
            // Ducking changes only the volume, not the state.
            if (player != null)
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (state == PlaybackState.Playing) {
            pause(true);
            // The focus has to be asked for again, and playback goes on when it comes back.
            focusState = FocusState.NoFocus;
            // Set after pause, because the setState inside pause clears the flag.
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null)
            player.setVolume(1f, 1f);
        // Only a pause that came from focus loss, and that no state change has followed, is
        // resumed.
        if (pausedByFocusLoss && state == PlaybackState.Paused)
            resume();
    }
}
