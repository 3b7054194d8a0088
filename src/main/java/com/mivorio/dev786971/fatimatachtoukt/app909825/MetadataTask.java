/*
 * Reads title, artist, album, year, duration and genre from an audio file descriptor on a
 * background thread and passes the resulting TrackMetadata to a listener when the work finishes.
 * The task reads only the first descriptor given to execute. If that descriptor is null, or a
 * RuntimeException occurs while reading, the task returns TrackMetadata.empty() instead of
 * failing. Cancelling the task drops the listener, so no result is delivered after that.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Asynchronous task for extracting metadata from an audio file
 *
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
        implements Loadable {
    private MetadataListener listener;

    public MetadataTask(final MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * The artist field falls back to the album-artist tag whenever the artist tag reads as null.
     */
    private static TrackMetadata extractMetadata(final AssetFileDescriptor afd) {
        final MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
        TrackMetadata trackMetadata;

        try {
            if (afd != null) {
                // The start offset and length limit reading to the descriptor's slice, which
                // matters when the asset is stored inside a larger file.
                mmdr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                trackMetadata = new TrackMetadata.TrackMetadataBuilder()
                        .setTitle(mmdr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(mmdr.extractMetadata
                                (MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmdr.extractMetadata
                                (MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmdr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mmdr
                                .extractMetadata
                                        (MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mmdr
                                .extractMetadata
                                        (MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mmdr
                                .extractMetadata
                                        (MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mmdr
                                .extractMetadata
                                        (MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } else {
                trackMetadata = TrackMetadata.empty();
            }
        } catch (final RuntimeException e) {
            e.printStackTrace();
            trackMetadata = TrackMetadata.empty();
        } finally {
            // Release runs on every path, including the empty and exception cases, so the
            // retriever's native resources are freed each time.
            try { mmdr.release(); } catch (final java.io.IOException e) { e.printStackTrace(); }
        }

        return trackMetadata;
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        // At least one argument is needed, because with none, params[0] throws
        // ArrayIndexOutOfBoundsException.
        return extractMetadata(params[0]);
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener here, together with the isCancelled check in onPostExecute, keeps
        // a cancelled task from calling back.
        listener = null;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadataLoaded(metadata);
            }
        }
    }
}
