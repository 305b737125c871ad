/*
 * Reads the player type from a private preferences file, where it is stored under one key as the
 * enum constant's name, and turns it back into a PlayerType.
 */
package com.Soldeno.DangdutNewPalapa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored player preferences.
 */
public final class PodcastPreferences
{
    private static final String PREFERENCES_NAME = "com.Soldeno.DangdutNewPalapa.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none (or an unknown one) is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
