package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an on-demand track's title tag and bitrate, from an http(s) url or a file:// url.
 */
public final class FileTrackInfoTask extends TrackInfoTask {

    public FileTrackInfoTask(final Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ListenerStats doInBackground(final String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final Uri uri = Uri.parse(params[0]);
            final String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                retriever.setDataSource(params[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uri.getPath());
            final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever gives bit/s; the dialog shows kbit/s like a stream server. A file that
            // opened counts as online, with no listeners.
            return new ListenerStats(0, 1, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
