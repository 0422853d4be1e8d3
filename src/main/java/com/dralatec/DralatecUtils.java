/*
 * Thin static wrappers that write debug and error messages to Android's log under a tag.
 */
package com.dralatec;

import android.util.Log;

public final class DralatecUtils {

    private DralatecUtils() {}

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
