/*
 * Handles the server's answer to a gift retrieval started by RetrieveGiftsTask and reaches the
 * GrowGifting instance through task.gifting. It turns the pendingGifts array into Gift objects and
 * reports the result. It then either starts the hand out or clears the retrieving flag so that the
 * next trigger can fetch again.
 */
package com.dralatec.gifting;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayDependencies;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RetrieveGiftsCallback implements HighwayDependencies.RequestCallback {
    final RetrieveGiftsTask task;

    RetrieveGiftsCallback(RetrieveGiftsTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(String message, HttpResponse httpResp) {
        // The flag is cleared before handleHttpResponse runs, so after a failure that is not
        // forbidden a later trigger can retry; a 403 shuts gifting down anyway.
        task.gifting.notifyRetrieveFailed(message);
        task.gifting.retrieving = false;

        task.gifting.handleHttpResponse(httpResp);
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval was successful " + result.toString());

            JSONArray giftsArray = result.getJSONArray("pendingGifts");

            List<Gift> gifts = new ArrayList<Gift>();

            for (int i = 0; i < giftsArray.length(); i++) {
                Gift g = new Gift(giftsArray.getJSONObject(i));
                // Entries without a gift id are dropped, because the hand out events report gifts
                // by that id.
                if (!TextUtils.isEmpty(g.ID)) {
                    gifts.add(g);
                }
            }

            task.gifting.notifyRetrieveFinished(gifts);

            if (!gifts.isEmpty()) {
                task.gifting.startHandOut(gifts);
            } else {
                task.gifting.retrieving = false;
            }

        } catch (JSONException exc) {
            task.gifting.notifyRetrieveFailed("Unable to get gifts from server " + exc.getLocalizedMessage());
            task.gifting.retrieving = false;
        }
    }

    @Override
    public void onPrepareBody(JSONObject data) {
        task.gifting.dependencies.addProviders(data);
    }
}
