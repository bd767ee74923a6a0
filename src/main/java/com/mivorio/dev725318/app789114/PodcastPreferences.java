/*
 * Reads the player type from a private shared-preferences file, falling back to STREAM when none
 * is stored.
 */
package com.mivorio.dev725318.app789114;

import android.content.Context;

/**
 * The user's player settings, kept in shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev725318.app789114.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // Throws IllegalArgumentException when the stored name matches no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
