/*
 * Robolectric tests that run the app's background tasks and its ringtone service, then check what
 * each hands back. Metadata tasks read tags that the shadow metadata retriever was primed with for
 * a packaged asset. Listener-stats tasks either fetch a status line from a local HTTP server or
 * read a URL's tags, and report into one shared results list through a single callbacks object.
 * The ringtone service copies an asset into a public folder, inserts a row into a fake MediaStore
 * provider and answers with local broadcasts. Every run passes through finish before any
 * assertion.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds a ListenerStats on success and the string "error" on failure, in arrival order, so
     * tests index it by run order; JUnit builds a new test instance per method, so the list starts
     * empty in each test.
     */
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
        @Override
        public void onFinished(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onError() {
            results.add("error");
        }
    };
    /**
     * Set only by serve, so it stays null in tests that start no server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Waits for the background part, then lets the main thread deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // The ten-second bound makes a hung task fail the test instead of blocking it; get
            // throws CancellationException for a cancelled task, which the cancellation test
            // relies on being swallowed here.
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException ignored) {
        }
        // Comes after get so the task's result has already been posted before the main looper is
        // drained.
        AppHost.idle(0);
    }

    private AssetFileDescriptor taggedAsset() throws Exception {
        final AssetFileDescriptor afd = app.getAssets().openFd("Audio479255/track_1.ogg");
        // The retriever shadow matches tags by data source, so this descriptor, offset and length
        // must be the same triple the task passes when it reads the asset.
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Title, album artist and album are registered, but no plain artist key.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        return afd;
    }

    @Test
    public void metadataTaskHandsAnAssetsTagsOrEmptyMetadataToItsListener() throws Exception {
        final List<TrackMetadata> got = new ArrayList<>();
        // The listener appends one TrackMetadata per run to got, so index 0 is this run and index
        // 1 the next.
        MetadataTask task = new MetadataTask(got::add);
        finish(task.execute(taggedAsset()));
        // no artist tag: the album artist stands in
        assertEquals(Arrays.asList("Chime", "Band", "Tones"),
                Arrays.asList(got.get(0).title, got.get(0).artist, got.get(0).album));

        // A new task is needed because an AsyncTask instance may be executed only once.
        task = new MetadataTask(got::add);
        // The cast makes the varargs call pass an array holding one null, not a null array.
        finish(task.execute((AssetFileDescriptor) null));
        // assertSame checks identity, so this passes only if the task hands over the very object
        // empty() returns.
        assertSame(TrackMetadata.empty(), got.get(1));
    }

    @Test
    public void cancelledMetadataTaskCallsNothing() throws Exception {
        final List<TrackMetadata> got = new ArrayList<>();
        final MetadataTask task = new MetadataTask(got::add);
        // Cancelled straight after execute with no wait, so the background work may still be
        // running or already done; either way the listener must not be called.
        task.execute(taggedAsset());
        // as the screen does, through its Loadable field
        ((Loadable) task).cancel(true);
        finish(task);
        assertTrue(got.isEmpty());
    }

    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so the task must request /7.html on the stream's host and
        // port; any other path gets the server's 404.
        server.createContext("/7.html", exchange -> {
            // The header length comes from the encoded bytes, not the character count.
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    @Test
    public void urlTrackInfoTaskParsesTheServersListenerLine() throws Exception {
        // Six comma-separated numbers, then a title that itself holds a comma and an escaped
        // ampersand.
        final String url = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,30,128,Band &amp; Co - Song, Part 2</body></html>");
        finish(new UrlTrackInfoTask(callbacks).execute(url));
        final ListenerStats stats = (ListenerStats) results.get(0);
        // The numbers map in order to current, status, peak, max, unique and bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(stats.currentListeners, stats.status,
                stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        // The title is everything after the sixth comma with the entity decoded, so splitting must
        // stop after six fields.
        assertEquals("Band & Co - Song, Part 2", stats.getServerTitle());
    }

    @Test
    public void urlTrackInfoTaskReportsAnErrorForA404() throws Exception {
        finish(new UrlTrackInfoTask(callbacks).execute(serve(404, "Not found")));
        assertEquals(Arrays.asList("error"), results);
    }

    @Test
    public void fileTrackInfoTaskReadsAUrlsTitleAndBitrateAndReportsAnUnreadableFile() throws Exception {
        final DataSource song = DataSource.toDataSource("http://127.0.0.1:1/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_TITLE, "Song");
        // The bitrate is registered in bits per second; the expected 128 means 128000 is divided
        // by 1000.
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_BITRATE, "128000");
        // Registered for the bare path while the task gets a file URI, so the task must reduce the
        // URI to its path before the shadow throws and onError follows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        finish(new FileTrackInfoTask(callbacks).execute("http://127.0.0.1:1/song.mp3"));
        finish(new FileTrackInfoTask(callbacks).execute("file:///sdcard/bad.mp3"));
        final ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(Arrays.asList("Song", 128), Arrays.asList(stats.getServerTitle(), stats.bitrate));
        assertEquals("error", results.get(1));
    }

    /** MediaStore's part: keeps the inserted rows, numbered from 1. */
    public static final class FakeMediaStore extends ContentProvider {
        /**
         * Maps each row id to its inserted values; package-private so the test can read the rows.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Ids grow as 1, 2, 3 across inserts, which holds because delete removes nothing.
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(table, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is whatever the service stored in that row.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private List<String> runRingtoneService(final AudioItem item, final int type) throws Exception {
        AppHost.freshBroadcasts();
        final List<String> actions = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter must contain every category of an intent, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio479255")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the test thread; the local broadcasts it sends are
        // only queued, so idling is needed before reading actions.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        AppHost.idle(0);
        return actions;
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTrackTheDefaultOfEachType() throws Exception {
        // Registered under MediaStore's authority so the service's inserts and lookups land in
        // this provider.
        final FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        final AudioItem item = new AudioItem("track_1.ogg", "Tone A", "", "", "", "", AudioItem.TrackType.ON_DEMAND);
        // The three arrays are parallel: index i pairs a ringtone type with its public folder and
        // MediaStore flag.
        final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        final String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), runRingtoneService(item, types[i]));
            final File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track_1.ogg");
            // An equal length shows the whole asset was copied.
            assertEquals(app.getAssets().openFd("Audio479255/track_1.ogg").getLength(), file.length());
            // Rows pile up across loop passes, so each type's default URI must carry the id of the
            // row inserted for that type.
            final ContentValues row = media.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void setRingtoneServiceReportsErrorForAMissingFile() throws Exception {
        // No such file sits in the asset folder, so the only broadcast expected is the error.
        final AudioItem item = new AudioItem("missing.wav", "", "", "", "", "", AudioItem.TrackType.ON_DEMAND);
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), runRingtoneService(item, RingtoneManager.TYPE_RINGTONE));
    }
}
