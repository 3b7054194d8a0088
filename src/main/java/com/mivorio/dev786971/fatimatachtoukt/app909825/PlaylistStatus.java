package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * Where Audio479255_PlaylistManager is in loading, expanding and saving a playlist. The name is
 * stored in preferences and sent in broadcasts, so renaming a constant breaks saved values.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
