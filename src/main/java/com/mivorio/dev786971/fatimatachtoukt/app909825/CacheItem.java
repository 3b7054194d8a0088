package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * What the cache knows about one url: its status, whether its file is downloaded, where the file is,
 * the download progress and where playback last stopped.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public String localFile = "";
    public int progress;
    /**
     * Milliseconds into the track.
     */
    public int playbackPosition;

    /**
     * A new item each time, so a caller writing to it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
