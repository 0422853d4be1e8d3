/*
 * AsyncTask whose background step calls GrowHighway.connect, so a connect after the network
 * returns runs off the main thread.
 */
package com.dralatec.highway;

import android.os.AsyncTask;

/** Connects again once the network is back. */
class NetworkConnectedTask extends AsyncTask<Object, Object, Object> {

    private final GrowHighway highway;

    NetworkConnectedTask(GrowHighway highway) {
        this.highway = highway;
    }

    @Override
    protected Object doInBackground(Object... params) {
        highway.connect();
        return null;
    }
}
