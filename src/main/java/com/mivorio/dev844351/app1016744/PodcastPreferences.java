package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    static final String KEY_STREAM_TYPE = "stream_type";

    /**
     * The stored stream type (saved by name); STREAM when none or an unknown name is stored.
     */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, null);
        if (name != null) {
            try {
                return StreamType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Fall through to the default.
            }
        }
        return StreamType.STREAM;
    }
}
