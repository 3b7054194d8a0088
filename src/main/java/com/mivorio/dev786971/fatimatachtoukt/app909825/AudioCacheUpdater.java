/*
 * Marks one key of a cache file as downloaded. It works on the map AudioCacheService still has
 * registered under that name, else on the file loaded from disk, else on a new empty map. It sets
 * the key's local path, downloaded flag and DOWNLOADED status, then saves the whole map back. Only
 * ACTION_SET_DOWNLOADED does this work, and any other action is answered with ERROR. It reuses the
 * saver's notification under its own id. A cancel flag set by onDestroy skips the file write but
 * not the change in memory. Every request gets a local broadcast that echoes its extras, together
 * with the key and path.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev786971.fatimatachtoukt.app909825.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    final static String ACTION_SET_DOWNLOADED      = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.action.SET_DOWNLOADED";
    final static String BROADCAST_SAVED            = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.SAVED";
    final static String BROADCAST_CANCELLED        = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.CANCELLED";
    final static String BROADCAST_ERROR            = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.ERROR";
    final static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_CACHE_FILENAME";
    final static String EXTRA_KEY                  = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.KEY";
    final static String EXTRA_PATH                 = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PATH";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR stays for a wrong action, a bad file name, an unreadable or damaged file, or a
        // failed save.
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            try {
                // A name with a path separator makes getFileStreamPath throw
                // IllegalArgumentException, which is caught below.
                final File file = getFileStreamPath(filename);
                // A map still registered for the file is updated too, so its next save keeps the
                // change.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null)
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                // The status is set last, so a statusListener on a registered map is told only
                // after the path and flag are in place.
                map.setLocalPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                // A registered map has already been changed at this point; a cancel skips only
                // writing the file.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    map.save(file);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The request's extras (AUTOPLAY, AUTOPLAY_INTENT, ...) go back with the result.
        final Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied. The reply's action is the result, not the request's
        // ACTION_SET_DOWNLOADED.
        localIntent.putExtras(intent);
        localIntent.putExtra(EXTRA_KEY, key);
        localIntent.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
