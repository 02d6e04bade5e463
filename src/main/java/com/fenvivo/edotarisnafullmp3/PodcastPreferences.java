/*
 * Reads the player type from the default shared preferences under the key player_type.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings. */
final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored (the app has no settings screen). */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
