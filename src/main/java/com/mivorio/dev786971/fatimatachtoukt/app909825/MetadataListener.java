package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * Receives the tags MetadataTask read, on the main thread.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
