package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * What a track-info lookup found: a stream server's statistics, or for a plain file its title tag
 * and bitrate (kbit/s).
 */
public final class ListenerStats {
    /**
     * Callers recognise "nothing found" by identity with this instance.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero while the server has a source connected.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String serverTitle;

    /**
     * The order is that of a SHOUTcast /7.html line.
     */
    public ListenerStats(final int currentListeners, final int status, final int peakListeners,
                         final int maxListeners, final int uniqueListeners, final int bitrate,
                         final String serverTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle != null ? serverTitle : "";
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server or file names no title.
     */
    public String getServerTitle() {
        return serverTitle;
    }
}
