package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev786971.fatimatachtoukt.app909825.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio url (or other key) to CacheItem. The service uses it on the main thread while the loader,
 * saver and updater use it on their worker threads, hence the concurrent map. Setters create the
 * entry a key lacks; null keys are ignored.
 */
public class AudioCacheMap {
    /**
     * Placeholder that AudioCacheService.onCreate replaces with a map of its own.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public interface CacheDeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told of every setStatus.
     */
    CacheCallbacks.ResultCallback statusListener;
    CacheDeleteListener deleteListener;

    public AudioCacheMap(final CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(final String key) {
        final CacheItem item = items.get(key);
        if (item != null)
            return item;
        final CacheItem added = new CacheItem();
        final CacheItem raced = items.putIfAbsent(key, added);
        return raced != null ? raced : added;
    }

    public void setStatus(final String key, final CacheStatus status) {
        if (key != null) {
            obtain(key).status = status;
            final CacheCallbacks.ResultCallback listener = statusListener;
            if (listener != null)
                listener.onResult(key, status);
        }
    }

    public CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public void setProgress(final String key, final int progress) {
        if (key != null)
            obtain(key).progress = progress;
    }

    public void setPlaybackPosition(final String key, final int ms) {
        if (key != null)
            obtain(key).playbackPosition = ms;
    }

    /**
     * Marks the key's file as downloaded or not.
     */
    public void setFlag(final String key, final boolean downloaded) {
        if (key != null)
            obtain(key).downloaded = downloaded;
    }

    public boolean isCached(final String key) {
        return getItem(key).downloaded;
    }

    public boolean hasEntry(final String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The live entry, or CacheItem.empty() when the key has none.
     */
    public CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file of the key's entry. A string that is no key is taken for a stored path already and
     * comes back as it is, so a CacheItem.localFile maps to itself; null gives "".
     */
    public String getLocalPath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.localFile : key != null ? key : "";
    }

    public void setLocalPath(final String key, final String path) {
        if (key != null)
            obtain(key).localFile = path != null ? path : "";
    }

    /**
     * A file in getDirectory() named after the uri that neither exists nor is another entry's
     * file: "song.mp3", else "song-1.mp3", "song-2.mp3", ...
     */
    public String createPath(final String uri) {
        final String name = URLUtil.guessFileName(uri, null, null);
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isLocalPath(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    private boolean isLocalPath(final String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.localFile))
                return true;
        }
        return false;
    }

    /**
     * The app's own folder on external storage (where Context.getExternalFilesDir puts it), named
     * without a context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev786971.fatimatachtoukt.app909825/files/audio_cache").getPath();
    }

    /**
     * Copies the other map's entries in; on a key both have, the other map's entry wins.
     */
    public void copyFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem from = entry.getValue();
            final CacheItem item = new CacheItem();
            item.status = from.status;
            item.downloaded = from.downloaded;
            item.localFile = from.localFile;
            item.progress = from.progress;
            item.playbackPosition = from.playbackPosition;
            items.put(entry.getKey(), item);
        }
    }

    /**
     * Writes a temporary file first and renames it, so a failed save leaves the old file whole.
     */
    void save(final File file) throws IOException {
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        final File temporary = new File(file.getPath() + ".tmp");
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.localFile);
                out.writeInt(item.progress);
                out.writeInt(item.playbackPosition);
            }
        } finally {
            out.close();
        }
        if (!temporary.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    /**
     * Reads what save wrote. An unknown status is an IllegalArgumentException.
     */
    static AudioCacheMap load(final File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.status = CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.localFile = in.readUTF();
                item.progress = in.readInt();
                item.playbackPosition = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
