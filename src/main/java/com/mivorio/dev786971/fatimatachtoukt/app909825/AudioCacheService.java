/*
 * Runs a service that tracks downloaded audio in a keyed map, starts download, save and load
 * services, and relays their results to the app through local broadcasts. Callers use download,
 * delete and the setters, or send action intents handled in onStartCommand. Downloads run in
 * FileDownloader, persistence in AudioCacheSaver and AudioCacheLoader, and downloads that belong
 * to another cache file are recorded by AudioCacheUpdater. Four inner receivers turn those
 * services' broadcasts back into status changes, counter updates and notification updates. A
 * static registry of maps keyed by cache file name is shared between these steps, and change and
 * save timestamps decide when the map is written back.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheMap.CacheDeleteListener;
import com.mivorio.dev786971.fatimatachtoukt.app909825.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through action intents, and as a bound one, through onBind. Its
 * public methods act on whatever map cacheMap holds at the moment, which setCurrentFile and the
 * loader receiver can replace.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    private static final String PREF_FILE = "AudioCacheService";
    /**
     * Maps keyed by cache file name. The field is static, so it outlives any one service instance;
     * registerMap creates it lazily. startSaver and setCurrentFile register a map under its file
     * name before starting a saver or loader, and getMap reads it back by that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond timestamps compared by hasChangedSinceSave. lastChangeTime moves on reported
     * status changes, playback positions and loads, and lastSaveTime moves only when the saver
     * confirms a save. A change at 1000 followed by a save at 1200 means there is nothing to
     * write.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file the active map belongs to. It is set by setCurrentFile and compared
     * with the file name carried by downloader and loader broadcasts, to tell work for this map
     * from work for other files.
     */
    String currentFileName = "";
    /**
     * Name handed to the saver now running, or empty. startSaver refuses a second save of the same
     * name until a saver broadcast clears it.
     */
    private String savingFileName;
    /**
     * Name handed to the loader now running, or empty. It is the same kind of guard for loadCache,
     * and the loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends. The saver receiver loads and clears it, and
     * loadCache clears it when it starts that file directly.
     */
    private String queuedFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight, or null when there are none. download returns early for a
     * URI found here, so a repeated request does not start a second download.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started and not yet ended. When a result brings this to zero, the map is saved if
     * it changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Optional extra listener. statusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheCallbacks.ResultCallback callback;
    /**
     * Given to every map this service adopts. A map-side deletion becomes a DELETED broadcast on
     * success, or an ERROR broadcast with the formatted unable_to_delete_file message on failure.
     */
    private CacheDeleteListener mapListener = new CacheDeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Attached to the current map. Each status change it receives stamps lastChangeTime, so the
     * next saveIfChanged writes the map. It then broadcasts STATUS_CHANGE and passes the change on
     * to callback.
     */
    private CacheCallbacks.ResultCallback statusListener = new CacheCallbacks.ResultCallback() {
        @Override
        public final void onResult(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (callback != null)
                callback.onResult(key, status);
        }
    };

    /**
     * Starts with an empty map so the accessors work before any cache file is chosen. onCreate
     * attaches statusListener to it.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Adds or replaces the map under key, or removes the key when map is null. A null or empty key
     * is ignored, so nothing is ever stored under an empty name.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Reads the flag that markNotFound stores under the key prefixed with notfound_; for example,
     * key a.cache reads notfound_a.cache. An empty key or a missing preference gives false.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("notfound_" + key, false);
        }
        return false;
    }

    /**
     * Records in private preferences that a cache file is gone. The loader receiver calls this
     * after merging a file into the current map, and when a merge load finds no file. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.
                    getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the current map only when something changed after the last confirmed save.
     * It runs when the active download count reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. Repeated calls while
     * a save runs therefore start only one saver.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so getMap with this name returns the map while
            // the save runs.
            registerMap(fileName, map);
            intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", fileName);
            // Set before starting, so the saver receiver can match its SAVED, CANCELLED or ERROR
            // broadcast against this name.
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on API 26 and later and falls back to
            // startService on earlier versions.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, or when no map was ever registered.
     */
    public static AudioCacheMap getMap(String key) {
        return key != null
                && key.length() > 0 && cacheMaps != null ?
                cacheMaps.get(key) : null;
    }

    /**
     * Only a strictly later change counts, so a change and a save in the same millisecond count as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change only the text and the bar. The channel id
     * audio_cache must match the channel created in onCreate for the notification to show on API
     * 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder
                            (getApplicationContext(),
                                    "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Creates the set lazily. The receivers set it back to null when its last URI is removed,
     * which is why isPending checks for null first.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used when no
     * item or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName. The
     * guards in startSaver still apply.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Keeps where playback of the keyed track stopped; a key without an entry gets one.
     */
    public final void setPlaybackPosition(String key, int ms) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, ms);
            // Marks the map as changed so that saveIfChanged writes the new position.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Announces a finished download with its source URI and local path. The downloader receiver
     * sends it for this map, and the updater receiver sends it for downloads recorded in another
     * file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the active map to the one registered under fileName. Without a registered map, it
     * creates and registers an empty map at once and asks the loader to fill it, so callers see an
     * empty cache until LOADED arrives. With one, it takes over that map's listeners and, when
     * merge is set, fills it from the replaced map through copyFrom before adopting it.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.copyFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or there
     * is no connection. A cached entry whose file is missing is downloaded again, and overwrite
     * only skips the cache check.
     */
    public final boolean download(final String uri,
                                  boolean overwrite,
                                  final boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a duplicate request neither touches the status nor counts as a second
        // active download.
        if (isPending(uri))
            return true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String localPath = cacheMap.getLocalPath(uri);
                // The entry's cached flag alone is not trusted. Only an existing file leads to
                // READY and the ALREADY_IN_CACHE broadcast.
                if (new File(localPath).exists()) {
                    cacheMap.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline requests fall through to false without changing the entry's status or the
            // counter.
            if (ConnectivityChecker.isConnected()) {
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // Foreground starts only for a download that really starts, whose result lowers
                // the counter again.
                startForeground(R.id.audio_download_notification, n);
                cacheMap.setStatus(uri, CacheStatus.QUEUED);
                // Ensures the map's directory exists before a target path is assigned. mkdirs
                // simply returns false when the directory is already there.
                new File(cacheMap.getDirectory()).mkdirs();
                // The target path is stored on the entry before the downloader starts, so
                // getLocalPath reports it while the download runs.
                String downloadFileName = cacheMap.createPath(uri);
                cacheMap.setLocalPath(uri, downloadFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH", cacheMap.getLocalPath(uri));
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download. The receiver compares it
                // with currentFileName to decide whether the result belongs to this map or goes to
                // AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader gets OVERWRITE false in every case. The caller's overwrite flag
                // only decided whether the cache check above was skipped.
                intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending so that repeated requests return early until a DOWNLOADED,
                // CANCELLED or ERROR result removes the URI.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Skips a null or empty name and a name already loading. The loader receiver clears
     * loadingFileName when the result arrives, which allows the same file to be loaded again
     * later.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A direct load of the queued file makes the queued entry redundant. Clearing it keeps
            // the file from being loaded a second time after a save.
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setFlag(key, cached);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain download without overwrite, autoplay or an autoplay intent, with the same true or
     * false meaning as download.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever a connection exists and the map has the URI cached, even when the
     * stored path is empty and nothing is done. Returns false otherwise, including when offline.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.isCached(uri)) {
                final String path = cacheMap.getLocalPath(uri);
                if (path != null && path.length() > 0) {
                    // An existing file is removed by FileDeleteTask. The entry's flag and status
                    // are reset only when its callback reports success; a failure sends an ERROR
                    // broadcast with the formatted message.
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setStatus(uri, CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })
                                .execute(path);
                    } else {
                        // The file is already gone, so the entry is reset right away and no
                        // DELETED broadcast is sent.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setStatus(uri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is active, for example after onDestroy sets
     * cacheMap to null.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return cacheMap != null && cacheMap.hasEntry(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Gives an empty string rather than null when there is no map.
     */
    public final String getLocalPath(String key) {
        return cacheMap != null ? cacheMap.getLocalPath(key) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Serves both saver and loader cancellations, which are identified only by file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker receives the application context here. download and delete consult
        // it, so it has to be set before either is called.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one uses the builder's id
        // audio_cache, low importance, and no badge, lights or vibration, and it is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility
                    (Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor already set a map. This only replaces a null map or the shared
        // EMPTY_MAP, so statusListener is not attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance, and the null checks prevent a
        // second registration.
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter
                    ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared when the receiver is registered, so the name guard in startSaver starts
                // out empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared the same way for the guard in loadCache.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter
                    ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.
                    addAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts after the receivers are unregistered. Its SAVED result is therefore not
        // handled by this instance, and lastSaveTime does not move.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry and outlive this
        // service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action name. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no FILENAME extra is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only if a change came after the last
            // confirmed save. Without it, the save is requested regardless, subject to the guards
            // in startSaver.
            if (!intent.getBooleanExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that, if the process is killed, the system does not restart the
        // service just to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into status changes on the current map, notification updates and
     * changes to the active count. A broadcast is handled for this map when it carries the current
     * cache file name or when its URI already has an entry here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a file name never counts as current.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.hasEntry(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
                    // Marking the URI pending here makes later download calls for it return early
                    // while it is downloading.
                    addPending(uri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI", uri);
                    localIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            // The entry is flagged cached and set to DOWNLOADED. Autoplay fires only when
            // requested and an intent came along, and a PendingIntent that was already cancelled
            // is ignored.
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH");
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra
                                    ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set; afterwards isPending
                        // would be false and the count would not be lowered.
                        boolean modifyNotification = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Example: two started downloads make the count 2. The first result lowers
                        // it to 1 and keeps the notification; the second brings it to 0, starts a
                        // save if needed and removes the foreground notification. Clamping at 0
                        // keeps extra results from driving the count negative.
                        if (modifyNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty()
                                || path == null || path.isEmpty())
                            return;
                        Intent updateIntent = new Intent
                                ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(),
                                        AudioCacheUpdater.class);
                        // All downloader extras are copied, autoplay ones included, and then
                        // explicit extras name the cache file, the key and the path for the
                        // updater.
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra
                                ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.KEY", uri);
                        updateIntent.putExtra
                                ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Progress changes only the notification; the map entry is not touched.
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.hasEntry(uri))) {
                    long progress = intent.getLongExtra
                            ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra
                            ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // The shown name is the part after the last slash, or after the last
                        // backslash when there is no slash. For example, /x/y/song.mp3 gives
                        // song.mp3, and a path without separators is shown whole.
                        int charPos = path.lastIndexOf('/');
                        if (charPos < 0)
                            charPos = path.lastIndexOf('\\');
                        name = path;
                        if (charPos >= 0)
                            name = name.substring(charPos + 1);
                    }
                    // The byte counts are cast to int for the bar; 5000000 total with 1250000 done
                    // shows a quarter. Missing extras default to 0.
                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.hasEntry(uri))) {
                    cacheMap.setStatus(uri, CacheStatus.CANCELLED);
                    // A cancel ends the download like DOWNLOADED does. The count drops only if the
                    // broadcast was current or the URI was pending, so unrelated results leave the
                    // foreground state alone.
                    boolean modifyNotification = isCurrent || isPending(uri);
                    if (modifyNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.hasEntry(uri))) {
                    cacheMap.setStatus(uri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI; otherwise the
                    // generic ERROR broadcast with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.ERROR_MESSAGE", errorMessage);
                        localIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else
                        broadcastError();
                    boolean modifyNotification = isCurrent || isPending(uri);
                    if (modifyNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName, so a late result for an earlier save
     * cannot clear the current guard. Each of the three outcomes clears the guard and then loads a
     * queued file if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime. Cancel and error leave the map
                    // counted as changed, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED for the current file adopts the map registered under
     * that name, merged with what was collected meanwhile. A LOADED with MERGE_AND_DELETE for
     * another file folds that file's map into the current one and removes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra
                            ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteFile = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                // Adopt the loaded map, merged with the current entries, then drop its source file
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.copyFrom(cacheMap);
                                cacheMap = map;
                                // Registered again under the current name, because the adopted map
                                // was registered under the loaded file's name.
                                registerMap(currentFileName, cacheMap);
                                // The source file is resolved in the app's private files directory
                                // by getFileStreamPath, and the result of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                final String name = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(name);
                                }
                                // Marked not found and dropped from the registry, so isNotFound
                                // reports the file and getMap no longer returns a map for that
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                deleteFile = true;
                            }
                        }
                        if (deleteFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merge set, setCurrentFile adopts the map now registered under this
                        // name and copies in the entries of the map used while loading, when the
                        // two differ.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // Another file than the current one is only kept in the registry.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                // For a merge load, a missing file is only recorded as not found: no ERROR
                // broadcast is sent and loadingFileName stays as it is.
                if (intent.getBooleanExtra
                        ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast; any other error ends
                // the matching load with a generic ERROR.
                if (!intent.getBooleanExtra
                        ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
     * runs autoplay if requested and broadcasts DOWNLOADED in both branches. Only a URI still
     * pending here lowers the active count and may end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra
                                ("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean modifyNotification = isPending(key);
                    if (modifyNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }
            // Cancel and error for such downloads only update the pending set and the count, and
            // only for URIs still pending; no broadcast is sent.
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
