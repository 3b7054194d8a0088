/*
 * Tests AudioCacheService's download, delete, save, load and merge paths against a real HTTP
 * server on the loopback address. Each test drives the service with onStartCommand, then plays the
 * host with deliverStarted, which builds and starts every service the app started, such as the
 * downloader, saver, loader or updater. It then waits for the local broadcasts the recorder
 * receiver collects. The server offers a normal audio body, an HTML body, a 404 and a slow body
 * held back by two latches, so a cancel can land mid-transfer. waitFor polls while idling the main
 * looper, because downloads run on worker threads and broadcasts arrive through the looper.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev786971.fatimatachtoukt.app909825.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheAndDownloadTest {
    private static final String P = "com.mivorio.dev786971.fatimatachtoukt.app909825.";
    /**
     * setUp fills the 3000 bytes with i cast to byte, a repeating 0 to 255 pattern, so the
     * downloaded files can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    /**
     * Copy-on-write, so the streams in count and await walk a snapshot while the receiver adds
     * intents.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Both latches are volatile because startSlowDownload replaces them on the test thread while
     * the server's handler thread reads them.
     */
    private volatile CountDownLatch slowStarted = new CountDownLatch(1);
    private volatile CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written by the server thread when /song.mp3 is fetched and read by the test afterwards.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.freshBroadcasts();
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port; url reads back the one chosen. Backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, 200, "audio/mpeg", AUDIO);
        });
        // A 200 answer with an HTML content type, used to test a refused type.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "audio/mpeg", new byte[10]));
        server.createContext("/slow.mp3", exchange -> {
            // Sends a first part, then holds the rest back until the test releases it.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length, so the
            // response can be written in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                slowStarted.countDown();
                // The 10-second timeout keeps the handler thread from hanging forever if a test
                // never releases it.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED", "AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(P + action);
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // DEFAULT lets intents carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is created but not started; each test feeds it intents through
        // onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releasing first lets any slow handler still holding its second part finish before the
        // server stops.
        slowRelease.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent, so the client sees a fixed-length response.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent request(String action, String uri) {
        // Both the action and the FROM_URI extra key carry the package prefix P.
        return new Intent(P + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Plays the host: each service the app started gets its intent; IntentServices run it on their
     * own worker thread. Returns the last service.
     */
    private Service deliverStarted() throws ClassNotFoundException {
        // Each intent gets a fresh service instance built with that intent, and startCommand runs
        // it. The last one is returned so startSlowDownload can cast it to FileDownloader.
        Service last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            last = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        }
        return last;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds. Idling the main looper each round
        // delivers broadcasts posted from worker threads.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.idle(0);
        }
        // Fails the test if the condition never held in time.
        assertTrue(condition.getAsBoolean());
    }

    private long count(String action) {
        // Idling first delivers pending broadcasts, so the count includes them.
        AppHost.idle(0);
        return received.stream().filter(intent -> (P + action).equals(intent.getAction())).count();
    }

    private Intent await(String action) throws InterruptedException {
        waitFor(() -> count(action) > 0);
        return received.stream().filter(intent -> (P + action).equals(intent.getAction())).findFirst().get();
    }

    /**
     * Selects a cache file as the screen does and lets its load (of a file not there yet) finish.
     */
    private void selectFile(String name) throws Exception {
        // Selecting a file starts its load. The file does not exist yet, so the load ends in an
        // ERROR broadcast, and clearing received keeps that out of the test's counts.
        service.setCurrentFile(name, false);
        deliverStarted();
        await("AudioCache.broadcast.ERROR");
        received.clear();
    }

    @Test
    public void downloadIsFetchedIntoTheCacheFolderAndItsEntrySaved() throws Exception {
        selectFile("download.dat");
        final String url = url("/song.mp3");
        // A download request puts the service in the foreground under the download notification
        // before any downloader runs.
        service.onStartCommand(request("AudioCache.action.DOWNLOAD", url), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        deliverStarted();
        final String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("audio/*", acceptHeader);
        // The file is named after the url's last path segment, inside the cache map's directory.
        assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        // Asked again, the cached file answers at once and no download notification stays.
        service.onStartCommand(request("AudioCache.action.DOWNLOAD", url), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        deliverStarted(); // the saver the finished download started
        await("AudioCache.broadcast.SAVED");
        // Reading the saved file back from disk shows the path was written, not just held in
        // memory.
        assertEquals(path, AudioCacheMap.load(app.getFileStreamPath("download.dat")).getLocalPath(url));
        // A second url with the same file name gets a file of its own.
        assertEquals(new File(service.cacheMap.getDirectory(), "song-1.mp3").getPath(), service.cacheMap.createPath(url("/b/song.mp3")));
    }

    @Test
    public void refusedTypeAndFailedRequestAreErrorsThatLeaveNoFile() throws Exception {
        for (String url : new String[] {url("/page.mp3"), url("/gone.mp3")}) {
            // Cleared on each pass, so the DOWNLOADED count covers only this url.
            received.clear();
            service.onStartCommand(request("AudioCache.action.DOWNLOAD", url), 0, 1);
            deliverStarted();
            final Intent error = await("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").endsWith(": " + url));
            assertEquals(CacheStatus.ERROR, service.getItem(url).status);
            // A local path is still given for the url, but no file is left at it.
            assertFalse(new File(service.getLocalPath(url)).exists());
            assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));
        }
    }

    /** Starts downloading the url, and returns its downloader once the server sent the first part. */
    private FileDownloader startSlowDownload(String url) throws Exception {
        // New latches before each request, because the handler counts down and waits on whatever
        // the fields hold.
        slowStarted = new CountDownLatch(1);
        slowRelease = new CountDownLatch(1);
        service.onStartCommand(request("AudioCache.action.DOWNLOAD", url), 0, 1);
        final FileDownloader downloader = (FileDownloader) deliverStarted();
        // Returns only after the server has sent the first 3000 bytes, so the download is in
        // progress.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    @Test
    public void cancelStopsOnlyTheMatchingDownloadAndDropsItsFile() throws Exception {
        final String url = url("/slow.mp3");
        FileDownloader downloader = startSlowDownload(url);
        final File file = new File(service.getLocalPath(url));
        // The file shows up once the downloader has written its first part.
        waitFor(file::exists);
        // The cancel goes straight to the running downloader instance, as Android would deliver
        // it.
        downloader.onStartCommand(request("FileDownloader.action.CANCEL", url), 0, 2);
        // Releasing the server lets the blocked transfer go on, so the download loop sees the
        // cancel and stops.
        slowRelease.countDown();
        // The cancel request reports it; the download loop stops and drops its file.
        waitFor(() -> !file.exists());
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheStatus.CANCELLED, service.getItem(url).status);
        assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));

        // A cancel for another url leaves the running download alone; on the worker queue it is no failed download.
        downloader = startSlowDownload(url);
        final Intent otherCancel = request("FileDownloader.action.CANCEL", url("/other.mp3"));
        downloader.onStartCommand(otherCancel, 0, 2);
        // onHandleIntent runs the cancel as the worker queue would after the download.
        downloader.onHandleIntent(otherCancel);
        slowRelease.countDown();
        await("AudioCache.broadcast.DOWNLOADED");
        // The download ran to its end: two writes of 3000 bytes give 6000.
        assertEquals(2 * AUDIO.length, new File(service.getLocalPath(url)).length());
        // Still one: the CANCELLED broadcast from the first part, since received was not cleared.
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        final String url = url("/song.mp3");
        // createPath gives the file's place in the cache directory; the parent folders may not
        // exist yet.
        final File file = new File(service.cacheMap.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setLocalPath(url, file.getPath());
        service.setItemFlag(url, true);
        service.onStartCommand(request("AudioCache.action.DELETE", url), 0, 1);
        // DELETE is handled without delivering any started service, and the broadcast carries the
        // removed file's path.
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameEntries() throws Exception {
        selectFile("saved.dat");
        service.setItemStatus("a", CacheStatus.DOWNLOADED);
        service.setItemFlag("a", true);
        service.cacheMap.setLocalPath("a", "/x/a.mp3");
        service.setItemProgress("a", 42);
        // A playback position is stored on an entry of its own, track-b.
        service.setPlaybackPosition("track-b", 1234);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        deliverStarted();
        await("AudioCache.broadcast.SAVED");
        // Destroying the service and unregistering the map kept under saved.dat means the new
        // instance's load must come from the file on disk.
        controller.destroy();
        AudioCacheService.registerMap("saved.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Set directly rather than with setCurrentFile, which would start a load before
        // LOAD_CACHE.
        service.currentFileName = "saved.dat";
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        deliverStarted();
        await("AudioCache.broadcast.LOADED");
        final CacheItem a = service.getItem("a");
        assertEquals(CacheStatus.DOWNLOADED, a.status);
        // The stored flag comes back as the item's downloaded field.
        assertTrue(a.downloaded);
        assertEquals("/x/a.mp3", a.localFile);
        assertEquals(42, a.progress);
        assertEquals(1234, service.getItem("track-b").playbackPosition);
    }

    @Test
    public void mergeAndDeleteAdoptsTheOtherFileDeletesItAndMarksItNotFound() throws Exception {
        // A map saved to public.dat holding only b, the file to be merged in.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setFlag("b", true);
        final File otherFile = app.getFileStreamPath("public.dat");
        other.save(otherFile);
        selectFile("own.dat");
        service.setItemFlag("a", true);

        // The loader is started directly with the other file's name and the merge-and-delete
        // option.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "public.dat").putExtra(P + "extra.MERGE_AND_DELETE", true));
        deliverStarted();
        await("AudioCache.broadcast.LOADED");
        // The current map now holds both its own a and the merged b.
        assertTrue(service.isCached("a") && service.isCached("b"));
        // The merge fills the current map in place; it stays registered under own.dat.
        assertSame(service.cacheMap, AudioCacheService.getMap("own.dat"));
        // After the merge, public.dat has no registered map and counts as not found.
        assertNull(AudioCacheService.getMap("public.dat"));
        assertTrue(AudioCacheService.isNotFound(service, "public.dat"));
        // The file may be deleted after the LOADED broadcast, so this polls.
        waitFor(() -> !otherFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        selectFile("previous.dat");
        // previous.dat on disk already holds c, so the updater must merge into it rather than
        // overwrite.
        final AudioCacheMap previous = new AudioCacheMap(null);
        previous.setFlag("c", true);
        previous.save(app.getFileStreamPath("previous.dat"));
        final String url = url("/song.mp3");
        service.onStartCommand(request("AudioCache.action.DOWNLOAD", url), 0, 1);
        // The screen switches files (unloading the old one) before the download has run.
        final Intent download = shadowOf(app).getNextStartedService();
        AudioCacheService.registerMap("previous.dat", null);
        service.setCurrentFile("next.dat", false);
        // Restarting the held intent runs the download after the switch.
        service.startService(download);
        deliverStarted();
        await("FileDownloader.broadcast.DOWNLOADED");
        deliverStarted(); // the updater the finished download started
        await("AudioCacheUpdater.broadcast.SAVED");
        // The service still broadcasts its own DOWNLOADED with the file's path.
        final String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        final AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("previous.dat"));
        // The file on disk holds the new url beside c.
        assertTrue(saved.isCached(url) && saved.isCached("c"));
        assertEquals(path, saved.getLocalPath(url));
        // The map now current, next.dat, got no entry for the url.
        assertFalse(service.hasEntry(url));
    }
}
