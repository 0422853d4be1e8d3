/*
 * Holds what a gift carries: which virtual item, how many, and whether sending takes those items
 * from the sender's balance. It also converts itself to and from the JSON exchanged with the
 * server.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the information embedded into a gift item
 */
public class GiftPayload {
    public String associatedItemId;
    public int itemsAmount;
    public boolean takeFromBalance;

    public GiftPayload(String associatedItemId, int itemsAmount, boolean takeFromBalance) {
        this.associatedItemId = associatedItemId;
        this.itemsAmount = itemsAmount;
        this.takeFromBalance = takeFromBalance;
    }

    /**
     * Reads only the item id and amount, so takeFromBalance keeps its default of false. A missing
     * key makes the getters throw, and that exception is logged and rethrown as
     * IllegalStateException.
     */
    public GiftPayload(JSONObject jsonObject) {
        try {
            this.associatedItemId = jsonObject.getString("associatedItemId");
            this.itemsAmount = jsonObject.getInt("itemsAmount");
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate gift payload from JSON: " + exc.getLocalizedMessage());
            throw new IllegalStateException(exc);
        }
    }

    /**
     * Writes only associatedItemId and itemsAmount; takeFromBalance is not written to the JSON.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("associatedItemId", this.associatedItemId);
            jsonObject.put("itemsAmount", this.itemsAmount);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate JSON from gift payload: " + exc.getLocalizedMessage());
            return null;
        }

        return jsonObject;
    }
}
