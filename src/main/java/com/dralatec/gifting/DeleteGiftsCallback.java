/*
 * Handles the server's answer to a request that deletes one received gift. On success the gift is
 * added to the shared list. On either outcome a shared countdown drops by one. The callback that
 * brings the countdown to zero hands out the collected gifts and clears the owner's retrieving
 * flag.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayDependencies;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

class DeleteGiftsCallback implements HighwayDependencies.RequestCallback {

    private static final String TAG = "DRALATEC GrowGifting";

    final HandOutGiftsTask owner;
    final Gift gift;
    final List<Gift> gifts;
    /**
     * One-element array shared by every callback of a batch, so each decrement is seen by all.
     * With 3 gifts, the third completion reads 0.
     */
    final int[] remaining;

    DeleteGiftsCallback(HandOutGiftsTask owner, Gift gift, List<Gift> gifts, int[] remaining) {
        this.owner = owner;
        this.gift = gift;
        this.gifts = gifts;
        this.remaining = remaining;
    }

    @Override
    public void onFailure(String message, HttpResponse response) {
        // A failed gift is reported but not added, so handOutGifts skips it. It still counts
        // toward the countdown.
        this.owner.growGifting.notifyHandOutFailed(this.gift, "Unable to delete received gifts from server: " + message);
        remaining[0]--;
        if (remaining[0] <= 0) {
            owner.growGifting.handOutGifts(this.gifts);
            owner.growGifting.retrieving = false;
        }
    }

    @Override
    public void onSuccess(JSONObject response) {
        DralatecUtils.LogDebug(TAG, "Gift " + gift.ID + " was successfully deleted");

        // Gift was successfully removed on Highway - mark gift as consumed
        gifts.add(gift);

        remaining[0]--;
        if (remaining[0] <= 0) {
            // Gifts are received only after deleting ALL gifts
            this.owner.growGifting.handOutGifts(this.gifts);
            owner.growGifting.retrieving = false;
        }
    }

    @Override
    public void onPrepareBody(JSONObject params) throws JSONException {
        // The request body names the gift only by its ID.
        params.put(Gift.GIFT_ID, this.gift.ID);
    }
}
