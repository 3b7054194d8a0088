/*
 * Persists the AudioCacheMap that AudioCacheService holds under a file name. Each intent looks the
 * map up by that name, writes it with AudioCacheMap.save into the app's private files folder, and
 * answers with a local broadcast carrying the same name. The service enters the foreground in
 * onCreate, before any intent reaches the worker thread. onDestroy sets a flag that a queued
 * intent reads, so it reports CANCELLED instead of writing. The result is SAVED, CANCELLED or
 * ERROR, and a name with no registered map gives ERROR.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name into that file of the app's
 * files folder. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    final static String BROADCAST_SAVED     = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.SAVED";
    final static String BROADCAST_CANCELLED = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.CANCELLED";
    final static String BROADCAST_ERROR     = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.ERROR";
    final static String EXTRA_FILENAME      = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME";

    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread;
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The saver's and the updater's foreground notification, on the channel AudioCacheService
     * creates.
     */
    static Notification buildNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate so startForeground follows startForegroundService without waiting for
        // the queue. The id is not the updater's, so each service has its own notification.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR stays when the name has no registered map or when save throws.
        String action = BROADCAST_ERROR;
        if (map != null) {
            // The flag is read only before the write begins; a save already under way is not
            // interrupted.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    // getFileStreamPath throws IllegalArgumentException for a name that holds a
                    // path separator, and the catch below turns that into ERROR.
                    map.save(getFileStreamPath(filename));
                    action = BROADCAST_SAVED;
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes back so a receiver can match this reply to the map it asked to save.
        localIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
