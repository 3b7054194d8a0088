package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.media.MediaPlayer;

/**
 * The controls of AudioService's prepared player, with what the current item allows.
 */
public final class MediaControls {
    public enum Command {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final AudioItem item;

    MediaControls(final MediaPlayer player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * A live stream has no timeline, so it cannot seek.
     */
    public boolean supports(final Command command) {
        return command == Command.SEEK_TO && !item.type.isLiveStream();
    }

    public void seek(final int ms) {
        player.seekTo(ms);
    }
}
