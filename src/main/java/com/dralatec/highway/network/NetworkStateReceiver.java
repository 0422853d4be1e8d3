/*
 * Turns each connectivity broadcast into an Otto bus event: HighwayNetworkConnectedEvent when the
 * active network is connected, otherwise HighwayNetworkDisconnectedEvent. The check reads the
 * app-wide context rather than the broadcast's, so it can also be called statically.
 */
package com.dralatec.highway.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

/**
 * Posts whether the network is connected each time connectivity changes.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkAvailable()) {
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
        } else {
            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as disconnected, as does a network that exists
        // but is not yet connected.
        return info != null && info.isConnected();
    }
}
