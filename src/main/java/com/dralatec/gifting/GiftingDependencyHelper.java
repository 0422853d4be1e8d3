/*
 * Counts the store and profile initialized events posted on the event bus and tells the
 * GrowGifting singleton once both have arrived. It also wraps the store and profile calls that
 * gifting makes. A gift is approved by checking its provider and item balance, its items are taken
 * from the sender after a successful send, and they are given to the receiver on hand out.
 * Creating an instance registers it on the bus, so unregister must be called to stop receiving
 * events.
 */
package com.dralatec.gifting;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftingDependencyHelper {
    /**
     * Counts down from 2, once per store or profile initialized event. isReady holds once it
     * reaches zero or below.
     */
    private int pendingCount = 2; // Store + Profile

    public GiftingDependencyHelper() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Every event after the count reaches zero calls onDependenciesReady again. GrowGifting's
     * isReady and retrieving checks stop these repeated calls from starting overlapping
     * retrievals.
     */
    private void dependencyReady() {
        if (--pendingCount <= 0) {
            GrowGifting.getInstance().onDependenciesReady();
        }
    }

    @Subscribe
    public void onStoreInitialized(DralatecStoreInitializedEvent ignored) {
        dependencyReady();
    }

    @Subscribe
    public void onProfileInitialized(ProfileInitializedEvent ignored) {
        dependencyReady();
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Adds a providers array to the request body, with one pair of provider value and profile id
     * for each provider that has a stored user profile. A provider whose lookup throws is logged
     * and skipped, so the array may be empty.
     */
    public void addProviders(JSONObject data) {
        JSONArray providers = new JSONArray();

        for (IProvider.Provider provider : IProvider.Provider.values()) {
            try {
                UserProfile profile = DralatecProfile.getInstance().getStoredUserProfile(provider);
                if (profile != null) {
                    JSONObject providerInformation = new JSONObject();
                    providerInformation.put(Gift.TO_PROVIDER, provider.getValue());
                    providerInformation.put(Gift.TO_PROFILE_ID, profile.getProfileId());

                    providers.put(providerInformation);
                }
            } catch (Exception exc) {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to process profile for " + provider.toString() + ": " + exc.getLocalizedMessage());
            }
        }

        try {
            data.put("providers", providers);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to add providers to fetch data: " + exc.getLocalizedMessage());
        }
    }

    /**
     * Approves a gift only when gift.ToProvider matches a known provider value and the item exists
     * in the store. The balance must cover itemsAmount only when takeFromBalance is set; for
     * example, a balance of 3 with itemsAmount 5 fails then, but passes when nothing is taken. The
     * balance lookup runs in both cases, so an unknown item is rejected even when nothing would be
     * taken.
     */
    public boolean isGiftApproved(Gift gift) {
        for (IProvider.Provider provider : IProvider.Provider.values()) {
            if (provider.getValue() == gift.ToProvider) {
                try {
                    int balance = StoreInventory.getVirtualItemBalance(gift.Payload.associatedItemId);
                    if (gift.Payload.takeFromBalance && balance < gift.Payload.itemsAmount) {
                        DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Insufficient funds to send gift, need " + gift.Payload.itemsAmount + " of " + gift.Payload.associatedItemId);
                        return false;
                    }
                } catch (VirtualItemNotFoundException exc) {
                    DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to gift item " + gift.Payload.associatedItemId + " since the item was not found!");
                    return false;
                }

                return true;
            }
        }

        DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "The gift provider " + gift.ToProvider + " is not a valid provider!");
        return false;
    }

    public boolean isReady() {
        return pendingCount <= 0;
    }

    /**
     * Runs after the server accepted a send. It removes the items from the sender only when
     * takeFromBalance is set, which is the same condition the approval balance check used.
     */
    public void takeGiftItem(Gift gift) {
        if (gift.Payload.takeFromBalance) {
            try {
                StoreInventory.takeVirtualItem(gift.Payload.associatedItemId, gift.Payload.itemsAmount);
            } catch (VirtualItemNotFoundException exc) {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Very weird item " + gift.Payload.associatedItemId + " was not found although approved");
            }
        }
    }

    public void giveGiftItem(Gift gift) {
        try {
            StoreInventory.giveVirtualItem(gift.Payload.associatedItemId, gift.Payload.itemsAmount);
        } catch (VirtualItemNotFoundException exc) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to give the received gift, since the item was not found");
        }
    }
}
