/*
 * Stand-in for the sync module, which this project uses but does not hold. This app has no state
 * sync, so gifting never waits for one.
 */
package com.dralatec.sync;

public final class GrowSync {

    private static GrowSync instance;

    public static synchronized GrowSync getInstance() {
        if (instance == null) {
            instance = new GrowSync();
        }
        return instance;
    }

    public boolean isStateSyncAvailable() {
        return false;
    }
}
