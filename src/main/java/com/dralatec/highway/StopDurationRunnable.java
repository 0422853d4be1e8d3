/*
 * Posts the uid to Highway's "stop-duration" endpoint and, on a 2xx answer, clears GrowHighway's
 * stopDurationPending flag. Missing post data ends the run silently. A non-2xx status goes to
 * handleHttpResponse, and an exception is only logged, so in both cases the flag keeps its value.
 */
package com.dralatec.highway;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.network.HttpHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Tells Highway that the session of the given uid stopped. Once the server took it, no
 * stop-duration is pending until the next connect.
 */
class StopDurationRunnable implements Runnable {

    private static final String TAG = "DRALATEC StopDurationRunnable";

    private final GrowHighway highway;
    private final String uid;

    StopDurationRunnable(GrowHighway highway, String uid) {
        this.highway = highway;
        this.uid = uid;
    }

    @Override
    public void run() {
        try {
            JSONObject postData = HighwayDependencies.createPostData();
            if (postData == null) {
                return;
            }
            postData.put("uid", uid);

            HttpResponse response = HttpHelper.post(postData,
                    HighwayConfig.getInstance().getFullHighwayUrl("stop-duration"));
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode >= 200 && statusCode <= 299) {
                // The flag is written while holding the GrowHighway monitor, so this background
                // write is ordered with any other code that locks on the same instance.
                synchronized (highway) {
                    highway.stopDurationPending = false;
                }
            } else {
                highway.handleHttpResponse(response);
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to send stop-duration: " + e.toString());
        }
    }
}
