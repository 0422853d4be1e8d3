/*
 * Builds the body of a send request from the gift held by SendGiftTask and applies the server's
 * answer. On success it takes the sender's items when the payload asks for it, stores the returned
 * gift id and posts the finished events. On failure it posts the failed events and may shut
 * gifting down.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayDependencies;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

class SendGiftCallback implements HighwayDependencies.RequestCallback {
    final SendGiftTask task;

    SendGiftCallback(SendGiftTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(String message, HttpResponse httpResp) {
        task.gifting.notifyGiftSendFailed(task.gift, message);

        task.gifting.handleHttpResponse(httpResp);
    }

    @Override
    public void onSuccess(JSONObject result) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Got a success response for sendGift!");

        task.gifting.dependencies.takeGiftItem(task.gift);

        // optString returns an empty string when the reply has no giftId. The id is set before
        // notifying so that the finished event carries it.
        task.gift.ID = result.optString(Gift.GIFT_ID);

        task.gifting.notifyGiftSendFinished(task.gift);
    }

    @Override
    public void onPrepareBody(JSONObject data) throws JSONException {
        data.put(Gift.TO_PROVIDER, task.gift.ToProvider);
        data.put(Gift.TO_PROFILE_ID, task.gift.ToProfileId);
        data.put(Gift.PAYLOAD, task.gift.Payload.toJSONObject());
    }
}
