/*
 * Holds one list of AudioItems with a current index and walks that index forward or back under the
 * shuffle and repeat modes. PlaylistBuilder collects the tracks from parallel arrays, possibly on
 * a worker thread that another thread may cancel, and build() hands its fields to the private
 * constructor. To save a playlist, PlaylistFile(Playlist) turns it into JSON with toJson and
 * write() stamps the time and writes UTF-8 text. To restore one, load() reads and checks that text
 * and the Playlist(PlaylistFile, Context) constructor turns it back into fields. previous and next
 * go through positionOf and trackAt, which map a track index to its place in play order and back.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with its current track and its shuffle and repeat rules. The source
 * is "folder/name": it is the playlist's id, and the folder holds its asset tracks.
 */
public class Playlist {
    /**
     * SEQUENTIAL plays tracks in index order; SHUFFLE plays them in the order held by
     * shuffleOrder, through positionOf and trackAt.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Only next consults this, and only when the reason is COMPLETED.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL always wraps around the ends; COMPLETED lets repeatMode decide what happens after a
     * finished track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Always equal to source, so isSameAs and getTrackId key on the source string; both
     * constructors may leave it null.
     */
    public final String id;
    public final String name;
    public final String source;
    public final String folder;
    public final String ownerClassName;
    /**
     * A new list in both constructors, so later changes to the builder's tracks do not reach this
     * playlist.
     */
    public final List<AudioItem> items;
    /**
     * shuffle() fills it with each index from 0 to size()-1 once, in random order; the entry at
     * play position p is the track index played there.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public final ExpandMode expandMode;
    /**
     * Not written by toJson, so a reloaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public final PlayerType playbackMode;
    /**
     * -1 means no current track; the constructors and setCurrentIndex store -1 for any index
     * outside the tracks.
     */
    public int trackIndex;
    /**
     * Kept and saved as given; nothing here checks it.
     */
    public int trackPosition;

    /**
     * Reached only from PlaylistBuilder.build(), which passes the builder itself.
     */
    private Playlist(final PlaylistBuilder builder) {
        source = builder.source;
        id = source;
        folder = folderOf(source);
        // For source "sermons/week1", folder is "sermons" and, without a builder name, name is
        // "week1".
        name = builder.name != null ? builder.name : nameOf(source);
        ownerClassName = builder.ownerClassName;
        items = new ArrayList<>(builder.tracks);
        shuffleOrder = builder.shuffleOrder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expandMode = builder.expandMode;
        playbackMode = builder.playbackMode;
        // Runs after items is filled because isValidIndex reads items.size(); on an empty list any
        // index becomes -1.
        trackIndex = isValidIndex(builder.trackIndex) ? builder.trackIndex : -1;
        trackPosition = builder.trackPosition;
        // A missing order or one sized for other tracks is replaced, so shuffleOrder is never null
        // after construction, even for zero tracks.
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
    }

    /**
     * Rebuilds a saved playlist. Missing or unknown values fall back to the defaults, so a file
     * that loaded never fails here.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        // Expects a file whose json load() has filled.
        final JSONObject json = file.json;
        // A missing source gives a null id, an empty folder and an empty default name.
        source = json.optString("source", null);
        id = source;
        folder = folderOf(source);
        name = json.optString("name", nameOf(source));
        ownerClassName = json.optString("ownerClassName", null);
        items = new ArrayList<>();
        final JSONArray jsonItems = json.optJSONArray("items");
        // Entries that are not objects are skipped; optString gives "" for a missing field, so
        // every restored field is a string.
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            final JSONObject item = jsonItems.optJSONObject(i);
            if (item != null)
                items.add(new AudioItem(item.optString("url"), item.optString("title"), item.optString("description"),
                        item.optString("album"), item.optString("artist"), item.optString("year"),
                        AudioItem.TrackType.parse(item.optString("type"))));
        }
        // The saved order is kept only when its length matches the restored tracks; with 5 saved
        // entries of which one is not an object, 4 tracks remain and a fresh order is drawn.
        final JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null && order.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++)
                shuffleOrder.add(order.optInt(i));
        } else {
            shuffle();
        }
        // toJson writes a null mode as the text "null", which matches no constant, so it reloads
        // as the fallback.
        shuffleMode = parse(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
        repeatMode = parse(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
        expandMode = parse(ExpandMode.class, json.optString("expandMode"), ExpandMode.AUTOMATIC);
        // The fallback is read from the stored preference.
        playbackMode = parse(PlayerType.class, json.optString("playbackMode"), PodcastPreferences.getPlayerType(context));
        // A missing or out-of-range index becomes -1.
        final int index = json.optInt("trackIndex", -1);
        trackIndex = isValidIndex(index) ? index : -1;
        trackPosition = json.optInt("trackPosition", 0);
    }

    /**
     * "a/b/c" gives "a/b"; a source without a slash, or a null source, gives "".
     */
    private static String folderOf(final String source) {
        final int slash = source != null ? source.lastIndexOf('/') : -1;
        return slash >= 0 ? source.substring(0, slash) : "";
    }

    /**
     * "a/b/c" gives "c"; with no slash lastIndexOf is -1, so the whole string is kept.
     */
    private static String nameOf(final String source) {
        return source != null ? source.substring(source.lastIndexOf('/') + 1) : "";
    }

    /**
     * Case-sensitive match on the constant's name; a null name matches nothing and returns
     * fallback.
     */
    private static <E extends Enum<E>> E parse(final Class<E> type, final String name, final E fallback) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name))
                return value;
        }
        return fallback;
    }

    /**
     * Comes from a boolean resource, not from any playlist.
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(final int index) {
        trackIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    /**
     * False for -1 even when no track is current.
     */
    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == trackIndex;
    }

    /**
     * @return a key for the track that stays the same across reloads of this playlist
     */
    public String getTrackId(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? id + "#" + item.url : null;
    }

    /**
     * Two instances are the same playlist when they come from the same source, whatever their
     * tracks and current index.
     */
    public boolean isSameAs(final Playlist other) {
        // A null id is never the same, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Permutes the list 0..n-1 with Collections.shuffle; for zero tracks the order is empty.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     * @return the new current index, -1 for an empty playlist
     */
    public int previous() {
        if (items.isEmpty())
            return -1;
        // With no current track positionOf gives -1, so position is -2 and wraps to the last
        // track; with three tracks in order and track 0 current, position -1 wraps to track 2.
        int position = positionOf(trackIndex) - 1;
        if (position < 0)
            position = items.size() - 1;
        trackIndex = trackAt(position);
        return trackIndex;
    }

    /**
     * Moves to the track after the current one in play order. A manual move always wraps; after a
     * finished track ONE_TRACK repeats it, ALL_TRACKS wraps and OFF stops after the last.
     * @return the new current index, -1 when playback should stop
     */
    public int next(final AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        final boolean completed = reason == AdvanceReason.COMPLETED;
        // ONE_TRACK leaves trackIndex unchanged; with no current track it falls through and starts
        // the first track.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex))
            return trackIndex;
        // With no current track, position becomes 0, the first track in play order.
        int position = positionOf(trackIndex) + 1;
        // With three tracks in order and track 2 current, COMPLETED under OFF returns -1 and
        // leaves trackIndex at 2, while MANUAL goes to track 0.
        if (position >= items.size()) {
            if (completed && repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }
        trackIndex = trackAt(position);
        return trackIndex;
    }

    private boolean isShuffling() {
        // A shuffle order that no longer fits the tracks is replaced before it is followed.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
        return true;
    }

    private int positionOf(final int index) {
        if (!isValidIndex(index))
            return -1;
        // indexOf scans the order linearly to find where the track is played.
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(final int position) {
        // Callers pass a position from 0 to size()-1, which previous and next keep.
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * org.json's put removes a key whose value is null, so null fields such as the album, artist
     * and year from the builder are left out and reload as "". The timestamp is added later, by
     * write().
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("name", name);
        json.put("ownerClassName", ownerClassName);
        json.put("shuffleMode", String.valueOf(shuffleMode));
        json.put("repeatMode", String.valueOf(repeatMode));
        json.put("expandMode", String.valueOf(expandMode));
        json.put("playbackMode", String.valueOf(playbackMode));
        json.put("trackIndex", trackIndex);
        json.put("trackPosition", trackPosition);
        if (shuffleOrder != null)
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        final JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", jsonItems);
        return json;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * It can be cancelled from another thread while it adds tracks.
     */
    public static final class PlaylistBuilder {
        /**
         * RESOURCES is the only source kind.
         */
        public enum PlaylistSource {
            RESOURCES
        }

        /**
         * PENDING until tracks are added, RUNNING while addTracks runs, FINISHED after build,
         * CANCELLED after cancel.
         */
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String source;
        public PlaylistSource sourceType = PlaylistSource.RESOURCES;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public PlayerType playbackMode;
        public List<Integer> shuffleOrder;
        public int trackIndex = -1;
        public int trackPosition;
        /**
         * Volatile so a thread that did not set it sees the latest value.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Null from the context constructor, so the playlist's name then comes from the source.
         */
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        // Kept apart from state so a cancel is never overwritten by the worker's state changes.
        private volatile boolean cancelled;

        /**
         * Leaves source null until a caller assigns the field, and takes the playback mode from
         * the stored preference.
         */
        public PlaylistBuilder(final Context context) {
            name = null;
            playbackMode = PodcastPreferences.getPlayerType(context);
        }

        /**
         * id becomes the source, and playback is always STREAM.
         */
        public PlaylistBuilder(final String id, final String name) {
            source = id;
            this.name = name;
            playbackMode = PlayerType.STREAM;
        }

        public PlaylistBuilder setTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * files sets the track count; a shorter titles, descriptions or types array gives null for
         * the missing entries, so files of length 3 with one title leave tracks 2 and 3 untitled.
         * A cancel stops the loop between tracks and keeps those already added.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            if (!cancelled)
                state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null,
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        private static String at(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Builds even after a cancel, from the tracks collected so far, and then leaves state at
         * CANCELLED.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist(this);
            if (!cancelled)
                state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist saved in the app's files as JSON text, with the time it was written.
     */
    public static final class PlaylistFile {
        /**
         * load() moves state through LOADING to LOADED or FAILED; it stops early when
         * isCancelled() sees CANCELLED, which load() never sets itself.
         */
        public enum PlaylistFileState {
            NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        /**
         * Volatile so a cancel set on another thread is seen by a load in progress.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        /**
         * Milliseconds since the epoch: set by write(), or read back by load().
         */
        public long timestamp;
        /**
         * Null in a new PlaylistFile() until a load succeeds.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                // Only non-finite numbers are refused, and a playlist holds none.
                throw new IllegalStateException(e);
            }
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opens a file in the app's private files folder.
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[4096];
                int count;
                // Read comes before the cancel check, so the chunk read just before a cancel is
                // dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            // A cancelled load leaves json and timestamp as they were.
            if (isCancelled())
                return;
            try {
                final JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                // Called only to throw when "items" is missing or not an array; such a file ends
                // FAILED.
                loaded.getJSONArray("items");
                timestamp = loaded.getLong("timestamp");
                // Assigned only after both checks pass, so a failed load keeps the earlier json.
                json = loaded;
                state = PlaylistFileState.LOADED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        /**
         * Adds the timestamp to the same JSON object so the saved text carries it; out is neither
         * flushed nor closed here.
         */
        public void write(final DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            out.write(json.toString().getBytes("UTF-8"));
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }
    }
}
