package com.dralatec.highway;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.network.HttpHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** Tells Highway that the game is still running. */
class ImAliveTask implements Runnable {

    private static final String TAG = "DRALATEC ImAliveTask";

    private final GrowHighway highway;

    ImAliveTask(GrowHighway highway) {
        this.highway = highway;
    }

    @Override
    public void run() {
        try {
            JSONObject postData = HighwayDependencies.createPostData();
            if (postData == null) {
                return;
            }
            HttpResponse response = HttpHelper.post(postData,
                    HighwayConfig.getInstance().getFullHighwayUrl("imalive"));
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode > 299) {
                highway.handleHttpResponse(response);
            }
        } catch (Exception e) {
            // The scheduler stops the pings for good if run throws, so every failure ends here.
            DralatecUtils.LogError(TAG, "Unable to send I'm alive: " + e.toString());
        }
    }
}
