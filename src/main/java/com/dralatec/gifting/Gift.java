package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gift from one user to another. The key constants are shared with request bodies and analytics
 * event details.
 */
public class Gift {
    public final static String GIFT_ID = "giftId";
    public final static String FROM_UID = "fromUid";
    public final static String TO_PROVIDER = "toProvider";
    public final static String TO_PROFILE_ID = "toProfileId";
    public final static String PAYLOAD = "payload";
    public String ID;

    public String FromUID;
    public int ToProvider;
    public String ToProfileId;
    public GiftPayload Payload = null;

    /**
     * Creates a new Gift object, which is sent to the server
     * Once the gift is sent, an ID is added to it!
     *
     * @param fromUid      The sender user ID
     * @param toProvider   The provider type, according to {@link com.dralatec.profile.domain.IProvider.Provider}
     * @param toProfileId  The receiving user profile id, in the target provider
     * @param payload      The gift payload
     */
    public Gift(String fromUid, int toProvider, String toProfileId, GiftPayload payload) {
        // ID stays null until the server accepts the send.
        this.ID = null;
        this.FromUID = fromUid;
        this.ToProvider = toProvider;
        this.ToProfileId = toProfileId;
        this.Payload = payload;
        // A gift without a payload is rejected with IllegalStateException.
        if (this.Payload == null) {
            throw new IllegalStateException("Unable to have a gift without payload");
        }
    }

    /**
     * Parses a gift returned by the server. A missing giftId becomes an empty string (optString),
     * and retrieval drops such gifts. Any other missing field throws IllegalStateException
     * wrapping the JSONException.
     */
    public Gift(JSONObject jsonObject) {
        try {
            this.ID = jsonObject.optString(GIFT_ID);
            this.FromUID = jsonObject.getString(FROM_UID);
            this.ToProvider = jsonObject.getInt(TO_PROVIDER);
            this.ToProfileId = jsonObject.getString(TO_PROFILE_ID);
            this.Payload = new GiftPayload(jsonObject.getJSONObject(PAYLOAD));
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate gift from JSON: " + exc.getLocalizedMessage());
            throw new IllegalStateException(exc);
        }
    }

    /**
     * Returns null when a value cannot be put into the JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(GIFT_ID, this.ID);
            jsonObject.put(FROM_UID, this.FromUID);
            jsonObject.put(TO_PROVIDER, this.ToProvider);
            jsonObject.put(TO_PROFILE_ID, this.ToProfileId);
            jsonObject.put(PAYLOAD, this.Payload.toJSONObject());
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate JSON from gift: " + exc.getLocalizedMessage());
            return null;
        }

        return jsonObject;
    }
}
