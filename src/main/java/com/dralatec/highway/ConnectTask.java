/*
 * Performs one Highway connect off the main thread, posting the base post data plus the uid held
 * before the call to the connect endpoint. On a 2xx JSON answer it stores the returned uid, its
 * type and the connection flags on the shared GrowHighway under that object's lock. It then
 * cancels any pending reconnect, passes on the needed data, flushes the cached events and starts
 * the pings. Every failure path clears the connecting flag and hands the response, or null, to
 * GrowHighway.handleHttpResponse.
 */
package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.network.HttpHelper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to Highway with the uid held before the connect. The answer gives the uid, its type
 * and the data the components are to send; then the cached events go out and the pings start.
 */
class ConnectTask extends AsyncTask<Object, Object, Object> {

    private static final String TAG = "DRALATEC ConnectTask";

    private final GrowHighway highway;
    private final String oldUid;

    ConnectTask(GrowHighway highway, String oldUid) {
        this.highway = highway;
        this.oldUid = oldUid;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String newUid;
        UIDType newUidType;
        JSONArray neededData;
        try {
            JSONObject postData = HighwayDependencies.createPostData();
            if (postData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build connect postData.");
                connectFailed(null);
                return null;
            }
            // Overwrites the current uid that createPostData put in with the uid captured when the
            // task was built; the change check below compares against the same value.
            postData.put("uid", oldUid);
            postData.put("socialConnect", highway.isSocialConnect());

            HttpResponse response = HttpHelper.post(postData,
                    HighwayConfig.getInstance().getFullHighwayUrl("connect"));
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 200–299, such as 404 or 503, counts as a failed connect, and the
            // response goes on to handleHttpResponse.
            if (statusCode < 200 || statusCode > 299) {
                DralatecUtils.LogError(TAG, "Connect failed with status code " + statusCode);
                connectFailed(response);
                return null;
            }

            JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
            newUid = result.getString("uid");
            // getString throws on a missing field and valueOf on an unknown type name, so either
            // case lands in the catch as a failed connect.
            newUidType = UIDType.valueOf(result.getString("uidType"));
            // optJSONArray gives null when the field is missing or not an array, and that null is
            // passed on to setNeededData.
            neededData = result.optJSONArray("neededData");
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to connect to Highway: " + e.toString());
            connectFailed(null);
            return null;
        }

        // All four fields change in one block under the GrowHighway lock, so code reading them
        // under the same lock never sees only some of them updated.
        synchronized (highway) {
            highway.setUid(newUid);
            highway.uidType = newUidType;
            highway.connected = true;
            highway.connecting = false;
            highway.stopDurationPending = true;
        }
        DralatecUtils.LogDebug(TAG, "Connected with uid " + newUid + " (" + newUidType + ")");

        highway.cancelReconnect();
        highway.setNeededData(neededData);

        // Posted only when the server returned a different uid. Sending "a" and getting "b" back
        // posts it; getting "a" back does not.
        if (!newUid.equals(oldUid)) {
            BusProvider.getInstance().post(new HighwayUidChangedEvent());
        }

        // Runs only after the new uid is stored, so anything reading the uid from GrowHighway
        // while sending cached events sees the new one.
        highway.processCache();
        highway.startImAliveNagger();
        return null;
    }

    private void connectFailed(HttpResponse response) {
        synchronized (highway) {
            // Only connecting is cleared; connected keeps whatever value it had.
            highway.connecting = false;
        }
        highway.handleHttpResponse(response);
    }
}
