package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

/**
 * Keeps string values by key in the app's private storage, so they survive a restart.
 */
public final class KeyValueStorage {

    private static final String PREFS_NAME = "dralatec.keyvalue";

    private KeyValueStorage() {}

    private static SharedPreferences prefs() {
        return DralatecApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** @return the value kept for the key, or null if there is none */
    public static String getValue(String key) {
        return prefs().getString(key, null);
    }

    public static void setValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void deleteKeyValue(String key) {
        prefs().edit().remove(key).commit();
    }
}
