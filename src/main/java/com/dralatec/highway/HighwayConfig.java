/*
 * Process-wide singleton holding the game key, environment key and Highway base URL, all read
 * under its own lock. initialize stores the keys and reads the URL from the manifest meta-data.
 * The URL builders then append "/highway/" or "/services/" and a path to that base.
 */
package com.dralatec.highway;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

/**
 * Holds the game's keys and the Highway server's URL. The URL is the
 * "com.dralatec.highway.URL" meta-data of the app's manifest.
 */
public class HighwayConfig {

    private static final String TAG = "DRALATEC HighwayConfig";
    private static final String URL_META_DATA = "com.dralatec.highway.URL";

    private static HighwayConfig instance;

    private String gameKey;
    private String environmentKey;
    private String highwayUrl;

    public static synchronized HighwayConfig getInstance() {
        if (instance == null) {
            instance = new HighwayConfig();
        }
        return instance;
    }

    public synchronized void initialize(String gameKey, String environmentKey) {
        this.gameKey = gameKey;
        this.environmentKey = environmentKey;

        Context context = DralatecApp.getAppContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data, or without this entry, leaves the URL null, so
            // isInitialized stays false.
            highwayUrl = info.metaData != null ? info.metaData.getString(URL_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the keys stay set but the URL keeps its earlier value,
            // which is null on a first call.
            DralatecUtils.LogError(TAG, "Couldn't read the Highway URL. error: " + e.getLocalizedMessage());
        }
    }

    public synchronized boolean isInitialized() {
        // All three values must be set. Until then createPostData returns null, which stops
        // connects, pings and service requests.
        return gameKey != null && environmentKey != null && highwayUrl != null;
    }

    public synchronized String getGameKey() {
        return gameKey;
    }

    public synchronized String getEnvironmentKey() {
        return environmentKey;
    }

    public synchronized String getHighwayUrl() {
        return highwayUrl;
    }

    /**
     * Not synchronized itself. With base B and path connect it gives B/highway/connect; before the
     * URL is known, string concatenation gives null/highway/connect.
     */
    public String getFullHighwayUrl(String path) {
        return getHighwayUrl() + "/highway/" + path;
    }

    public String getFullServicesUrl(String path) {
        return getHighwayUrl() + "/services/" + path;
    }
}
