/*
 * Posts meta-data to Highway's "metadata" endpoint on AsyncTask's background thread and reports
 * the outcome through the caller's callback. The base post data from HighwayDependencies gets the
 * meta-data under "extra". A 2xx status calls onSuccess. Any other status is passed to
 * GrowHighway.handleHttpResponse and ends in onFailure, as do missing post data and an exception.
 */
package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.network.HttpHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Sends meta-data to Highway. Params are the meta-data and the ResultCallback, in that order.
 */
class SendMetaDataTask extends AsyncTask<Object, Object, Object> {

    private static final String TAG = "DRALATEC SendMetaDataTask";

    private final GrowHighway highway;

    SendMetaDataTask(GrowHighway highway) {
        this.highway = highway;
    }

    @Override
    protected Object doInBackground(Object... params) {
        JSONObject extra = (JSONObject) params[0];
        GrowHighway.ResultCallback callback = (GrowHighway.ResultCallback) params[1];
        try {
            JSONObject postData = HighwayDependencies.createPostData();
            if (postData == null) {
                callback.onFailure();
                return null;
            }
            postData.put("extra", extra);

            HttpResponse response = HttpHelper.post(postData,
                    HighwayConfig.getInstance().getFullHighwayUrl("metadata"));
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status from 200 to 299 counts as success, e.g. 201 or 204; a 300 or 404 falls
            // through to failure.
            if (statusCode >= 200 && statusCode <= 299) {
                callback.onSuccess();
                return null;
            }
            DralatecUtils.LogError(TAG, "Sending metadata failed with status code " + statusCode);
            highway.handleHttpResponse(response);
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to send metadata: " + e.toString());
        }
        callback.onFailure();
        return null;
    }
}
