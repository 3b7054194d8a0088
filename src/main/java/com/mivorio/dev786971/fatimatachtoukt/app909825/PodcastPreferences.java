package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * @return the stored PlayerType, STREAM when none or an unknown name is stored
     */
    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
