package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.network.HttpHelper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Highway and the services built on it share: request bodies, tasks, service requests and
 * which optional modules the app holds.
 */
public final class HighwayDependencies {

    private static final String TAG = "DRALATEC HighwayDependencies";

    private HighwayDependencies() {}

    /**
     * The base of an event: the game's keys, the current uid and the time.
     * @return the base, or null while Highway is not initialized
     */
    public static JSONObject createPostData() throws JSONException {
        HighwayConfig config = HighwayConfig.getInstance();
        if (!config.isInitialized()) {
            return null;
        }

        JSONObject postData = new JSONObject();
        postData.put("gameKey", config.getGameKey());
        postData.put("envKey", config.getEnvironmentKey());
        postData.put("uid", GrowHighway.getInstance().getDralatecUID());
        postData.put("time", System.currentTimeMillis());
        return postData;
    }

    /**
     * The base of a service request, the same as an event's.
     * @return the base, or null while Highway is not initialized
     */
    public static JSONObject createRequestBody() throws JSONException {
        return createPostData();
    }

    /**
     * Gives an event the current uid before it is sent.
     */
    public static void prepareEvent(JSONObject event) {
        try {
            event.getJSONObject("postData").put("uid", GrowHighway.getInstance().getDralatecUID());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare event. error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Runs the task on AsyncTask's serial executor, so tasks run one at a time in the order given.
     */
    public static void executeTask(AsyncTask<Object, Object, Object> task, Object... params) {
        task.execute(params);
    }

    /**
     * Posts a service request in the background. The callback fills the body; a 2xx JSON answer
     * goes to onSuccess, anything else to onFailure.
     */
    public static void sendRequest(final String path, final RequestCallback callback) {
        executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                HttpResponse response = null;
                JSONObject result;
                try {
                    JSONObject body = createRequestBody();
                    if (body == null) {
                        callback.onFailure("Highway is not initialized", null);
                        return null;
                    }
                    callback.onPrepareBody(body);

                    response = HttpHelper.post(body, HighwayConfig.getInstance().getFullServicesUrl(path));
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode > 299) {
                        callback.onFailure("Got status code " + statusCode + " for " + path, response);
                        return null;
                    }
                    result = new JSONObject(EntityUtils.toString(response.getEntity()));
                } catch (Exception e) {
                    callback.onFailure("Request to " + path + " failed: " + e, response);
                    return null;
                }
                callback.onSuccess(result);
                return null;
            }
        });
    }

    public static boolean isStoreAvailable() {
        return isClassAvailable("com.dralatec.store.StoreInventory");
    }

    public static boolean isProfileAvailable() {
        return isClassAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isSyncAvailable() {
        return isClassAvailable("com.dralatec.sync.GrowSync");
    }

    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Fills and completes a service request sent by sendRequest.
     */
    public interface RequestCallback {
        void onPrepareBody(JSONObject body) throws JSONException;
        void onSuccess(JSONObject result);
        void onFailure(String message, HttpResponse response);
    }
}
