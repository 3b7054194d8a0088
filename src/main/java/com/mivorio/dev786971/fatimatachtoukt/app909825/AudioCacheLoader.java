package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers its map with AudioCacheService
 * under the file's name, replacing a placeholder registered there; AudioCacheService's loader
 * receiver adopts or merges it on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    final static String BROADCAST_LOADED         = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.LOADED";
    final static String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    final static String BROADCAST_CANCELLED      = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.CANCELLED";
    final static String BROADCAST_ERROR          = "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.ERROR";
    final static String EXTRA_FILENAME           = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME";
    final static String EXTRA_MERGE_AND_DELETE   = "com.mivorio.dev786971.fatimatachtoukt.app909825.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread by onDestroy while onHandleIntent may still run on the worker.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        try {
            final File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                final AudioCacheMap map = AudioCacheMap.load(file);
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerMap(filename, map);
                    action = BROADCAST_LOADED;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A path-like name, an unreadable or a damaged file.
            e.printStackTrace();
        }
        final Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
