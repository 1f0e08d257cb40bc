/*
 * Wraps three private SharedPreferences files behind one eager singleton. The first maps each sid
 * to its track id, the second keeps completed track ids as keys with the value true, and the third
 * holds named boolean flags. Every write uses commit, so it reaches storage before the method
 * returns. Each read and write method takes the Context the file is opened through.
 */
package com.valdedex.engage.publisher.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Small values kept in SharedPreferences: the track id of each clicked sid, the track ids of
 * completed offers, and flags.
 */
public class R1EngageCache {

    private static final String PREFS_TRACK_IDS = "r1engage_track_ids";
    private static final String PREFS_COMPLETED_TRACK_IDS = "r1engage_completed_track_ids";
    private static final String PREFS_FLAGS = "r1engage_flags";

    private static final R1EngageCache instance = new R1EngageCache();

    public static R1EngageCache getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void storeTrackIdAndSid(Context context, String sid, String trackId) {
        // Storing a sid that is already present overwrites its earlier track id.
        prefs(context, PREFS_TRACK_IDS).edit().putString(sid, trackId).commit();
    }

    /** The track id stored for the sid, or null. */
    public String getTrackIdFromMap(Context context, String sid) {
        return prefs(context, PREFS_TRACK_IDS).getString(sid, null);
    }

    public void removeSidFromList(Context context, String sid) {
        prefs(context, PREFS_TRACK_IDS).edit().remove(sid).commit();
    }

    public void storeCompletedTrackId(Context context, String trackId) {
        // The stored value is always true; only the key carries meaning, which is why
        // getCompletedKeyMap is read by its keys.
        prefs(context, PREFS_COMPLETED_TRACK_IDS).edit().putBoolean(trackId, true).commit();
    }

    /** The completed track ids, as the keys of the map. */
    public Map<String, ?> getCompletedKeyMap(Context context) {
        return prefs(context, PREFS_COMPLETED_TRACK_IDS).getAll();
    }

    public void clearCompletedPrefs(Context context) {
        prefs(context, PREFS_COMPLETED_TRACK_IDS).edit().clear().commit();
    }

    public void setCheckCompletionFlag(Context context, String key, boolean value) {
        prefs(context, PREFS_FLAGS).edit().putBoolean(key, value).commit();
    }

    public boolean getCheckCompletionFlag(Context context, String key) {
        // A flag that was never set reads as false.
        return prefs(context, PREFS_FLAGS).getBoolean(key, false);
    }
}
