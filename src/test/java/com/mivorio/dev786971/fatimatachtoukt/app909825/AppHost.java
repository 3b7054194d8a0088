package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's host part for the app under Robolectric, for the launcher and the tests: creates
 * the services, hands AudioService's and AudioCacheService's binders to bindService, delivers every started-service intent
 * to its service and tells the shadow MediaPlayer each asset track's length.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every started-service intent, in the order the host delivered them. */
    final List<Intent> delivered = new ArrayList<>();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio479255> controller;
    private final Map<String, Service> services = new HashMap<>();

    AppHost() throws Exception {
        freshBroadcasts();
        // A phone with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A MediaPlayer or retriever fed an asset is known by the asset's offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("Audio479255")) {
            final String path = "Audio479255/" + name;
            ShadowMediaPlayer.addMediaInfo(assetSource(path), new ShadowMediaPlayer.MediaInfo(oggLengthMs(path), 10));
        }
        audioService = (AudioService) service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev786971.fatimatachtoukt.app909825.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * A fresh process: no receivers or services left registered in the support broadcast manager (a
     * static Robolectric does not reset) by an earlier test in this JVM.
     */
    static void freshBroadcasts() throws Exception {
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The playlist the app builds from its resource arrays. */
    static Playlist playlist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.source = "Audio479255/playlist_909825_786971_479255";
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        builder.setTracks(res.getStringArray(R.array.Audio479255_track_files),
                res.getStringArray(R.array.Audio479255_track_titles),
                res.getStringArray(R.array.Audio479255_track_descriptions),
                res.getStringArray(R.array.Audio479255_track_types));
        return builder.build();
    }

    DataSource assetSource(String path) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** An Ogg Vorbis file's length: the last page's granule position over the sample rate. */
    private int oggLengthMs(String path) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(path)) {
            in.transferTo(out);
        }
        final ByteBuffer ogg = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int last = ogg.limit() - 4;
        while (last > 0 && ogg.getInt(last) != 0x5367674f) // "OggS"
            last--;
        final int rate = ogg.getInt(27 + ogg.get(26) + 12);
        return (int) (ogg.getLong(last + 6) * 1000 / rate);
    }

    Audio479255 launch() throws Exception {
        controller = Robolectric.buildActivity(Audio479255.class).setup();
        settle();
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper and delivers the started intents until none is left. */
    void settle() throws Exception {
        idle(20);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(20)) {
            // Robolectric lists bindService's intents too; START only binds (see AudioService, AudioCacheService).
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START"))
                continue;
            delivered.add(intent);
            final Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, delivered.size());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            services.put(className, service);
        }
        return service;
    }
}
