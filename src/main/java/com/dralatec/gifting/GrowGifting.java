/*
 * Runs gifting as a lazily created singleton that sends gifts to user profiles on providers and
 * fetches pending gifts for the current user so they can be handed out. initialize succeeds only
 * when the store and profile modules are available; it then builds a GiftingDependencyHelper and
 * registers on the event bus. The helper's readiness, state sync events and highway UID changes
 * all lead to tryRetrieveGifts, and every operation first has to pass isReady. Network work runs
 * on new threads through SendGiftTask, RetrieveGiftsTask and HandOutGiftsTask, and each stage is
 * reported both as a bus event and as a highway event.
 */
package com.dralatec.gifting;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.gifting.events.GrowGiftingInitializedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayDependencies;
import com.dralatec.highway.UIDType;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowGifting {
    public final static String GIFT_HAND_OUT_SUCCESS = "gift_hand_out_success";
    public final static String GIFT_HAND_OUT_FAILED = "gift_hand_out_failed";

    public final static String GIFT_SEND_STARTED = "gift_send_started";
    public final static String GIFT_SEND_FAILED = "gift_send_failed";
    public final static String GIFT_SEND_FINISHED = "gift_send_finished";

    public final static String GIFTS_RETRIEVE_STARTED = "gift_retrieve_started";
    public final static String GIFTS_RETRIEVE_FAILED = "gift_retrieve_failed";
    public final static String GIFTS_RETRIEVE_FINISHED = "gift_retrieve_finished";

    /**
     * Created on the first getInstance call and never cleared, so shutdown leaves the same object
     * in place.
     */
    private static GrowGifting instance;

    /**
     * Set only after initialize passes the dependency check, and cleared by shutdown. isReady
     * refuses every operation while it is false.
     */
    private boolean enabled = false;
    /**
     * Prevents overlapping retrievals. retrieveGifts sets it, and RetrieveGiftsCallback clears it
     * on failure or when no gifts came back; it is package-private, which lets that callback reset
     * it.
     */
    boolean retrieving = false;
    /**
     * Set by checkDependencies when state sync exists and again on each sync start, and it stays
     * true until that sync finishes or fails. While it is true, retrieval and sending wait.
     */
    private boolean waitingForStateSync = false;

    /**
     * Stays null until checkDependencies succeeds. isReady tests enabled before calling into it,
     * and that order is what keeps it non-null there.
     */
    GiftingDependencyHelper dependencies = null;

    /**
     * Returns a global initialized instance of GrowGifting
     *
     * @return the only instance of GrowGifting
     */
    public static GrowGifting getInstance() {
        synchronized (GrowGifting.class) {
            if (instance == null) {
                instance = new GrowGifting();
            }
        }

        return instance;
    }

    /**
     * Initializes the global instance of GrowGifting
     */
    public synchronized void initialize() {
        // A second call after a successful one only logs. If the store or profile module is
        // missing, the method returns with gifting disabled and no helper created, so a later call
        // runs the check again. The instance registers on the bus before enabled is set, and the
        // initialized events are posted last.
        if (enabled) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initializing...");

        if (!checkDependencies()) {
            return;
        }

        BusProvider.getInstance().register(this);

        enabled = true;

        notifyInitialized();
    }

    /**
     * Called by the helper once store and profile are both initialized. Retrieval still starts
     * only if isReady passes.
     */
    public synchronized void onDependenciesReady() {
        tryRetrieveGifts();
    }

    /**
     * Shared entry for every retrieval trigger. When isReady fails the trigger is dropped, and a
     * later event, such as a sync finishing or a UID change, tries again.
     */
    private void tryRetrieveGifts() {
        if (!isReady()) {
            return;
        }

        retrieveGifts();
    }

    /**
     * When state sync is available, retrieval is driven by the sync finished or failed events
     * instead, so a UID change alone starts nothing.
     */
    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent ignored) {
        if (!GrowSync.getInstance().isStateSyncAvailable()) {
            tryRetrieveGifts();
        }
    }

    /**
     * A failed sync also ends the wait, so gifting does not stay blocked after a sync error.
     */
    @Subscribe
    public void onStateSyncFailed(StateSyncFailedEvent ignored) {
        waitingForStateSync = false;
        tryRetrieveGifts();
    }

    @Subscribe
    public void onStateSyncFinished(StateSyncFinishedEvent ignored) {
        waitingForStateSync = false;
        tryRetrieveGifts();
    }

    /**
     * Blocks retrieval and sending until the matching finished or failed event arrives.
     */
    @Subscribe
    public void onStateSyncStarted(StateSyncStartedEvent ignored) {
        waitingForStateSync = true;
    }

    /**
     * Overload that never takes the items from the sender's balance.
     */
    public synchronized boolean sendGift(int toProvider, String toProfileId, String itemId, int count) {
        return sendGift(toProvider, toProfileId, itemId, count, false);
    }

    /**
     * Returns true once the gift is approved and its thread has started, not when the server has
     * accepted it; the outcome arrives later through SendGiftCallback as finished or failed
     * events. The sender is the current highway UID. Approval rejects an unknown provider, a
     * missing item, or, with takeItem set, a balance below count.
     */
    public synchronized boolean sendGift(int toProvider, String toProfileId, String itemId, int count, boolean takeItem) {
        if (!isReady()) {
            return false;
        }

        GiftPayload payload = new GiftPayload(itemId, count, takeItem);

        Gift gift = new Gift(GrowHighway.getInstance().getDralatecUID(), toProvider, toProfileId, payload);

        if (!dependencies.isGiftApproved(gift)) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to send gift since it was not approved!");
            return false;
        }

        notifyGiftSendStarted(gift);

        new Thread(new SendGiftTask(this, gift)).start();
        return true;
    }

    final void notifyGiftSendFailed(Gift gift, String message) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " failed to send: " + message);

        BusProvider.getInstance().post(new GiftSendFailedEvent(gift, message));

        JSONObject extraDetails = new JSONObject();
        try {
            extraDetails.put(Gift.TO_PROVIDER, gift.ToProvider);
            extraDetails.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send failed event: " + exc.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GrowGifting.GIFT_SEND_FAILED, extraDetails);
    }
    
    void notifyGiftSendFinished(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " sent");

        BusProvider.getInstance().post(new GiftSendFinishedEvent(gift));

        JSONObject extraDetails = new JSONObject();
        try {
            extraDetails.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send finished event: " + exc.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GrowGifting.GIFT_SEND_FINISHED, extraDetails);
    }

    private void notifyGiftSendStarted(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " started send");

        BusProvider.getInstance().post(new GiftSendStartedEvent(gift));

        JSONObject extraDetails = new JSONObject();
        try {
            extraDetails.put(Gift.TO_PROVIDER, gift.ToProvider);
            extraDetails.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send started event: " + exc.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GrowGifting.GIFT_SEND_STARTED, extraDetails);
    }

    /**
     * Checks that the components gifting depends on are available,
     * and whether state sync has to finish before gifting can start.
     *
     * @return if requirements are met
     */
    private boolean checkDependencies() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Checking gifting dependencies...");

        if (!(HighwayDependencies.isStoreAvailable() && HighwayDependencies.isProfileAvailable())) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to find all dependencies for Gifting, Gifting will be disabled!");
            return false;
        }

        DralatecUtils.LogDebug("DRALATEC GrowGifting", "All dependencies have been located, gifting will be initialized");

        // The helper registers itself on the bus here, so store and profile events from this point
        // on count toward readiness.
        dependencies = new GiftingDependencyHelper();

        // When state sync exists, gifting starts blocked and waits for the first sync finished or
        // failed event.
        if (GrowSync.getInstance().isStateSyncAvailable()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "State sync was detected, will become dependency");
            waitingForStateSync = true;
        }

        return true;
    }

    /**
     * Checks, in this order, that gifting is enabled, that no state sync is pending, that the
     * helper's dependencies are initialized, and that the highway UID is non-empty and of type
     * SOCIAL. Each failed check logs its reason and returns false.
     */
    private synchronized boolean isReady() {
        if (!enabled) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to start operation, since gifting is disabled");
            return false;
        }

        if (waitingForStateSync) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since waiting for state sync");
            return false;
        }

        if (!dependencies.isReady()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since not all components are ready");
            return false;
        }

        if (TextUtils.isEmpty(GrowHighway.getInstance().getDralatecUID()) || GrowHighway.getInstance().getUIDType() != UIDType.SOCIAL) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable since the current UID does not exist or not valid");
            return false;
        }

        return true;
    }

    /**
     * Called only from handleHttpResponse on a forbidden status. It unregisters both this instance
     * and the helper from the bus, so no later event restarts gifting, and it clears enabled so
     * isReady blocks every call.
     */
    private void shutdown() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Shutting down Gifting!");

        enabled = false;

        if (dependencies != null) {
            dependencies.unregister();
        }

        BusProvider.getInstance().unregister(this);
    }

    /**
     * The retrieving flag is set on the calling thread before the task starts, so a trigger that
     * arrives while a request is in flight is ignored.
     */
    private synchronized void retrieveGifts() {
        if (retrieving) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Couldn't start gift retrieval, since it's already running");
            return;
        }

        retrieving = true;

        notifyRetrieveStarted();

        new Thread(new RetrieveGiftsTask(this)).start();
    }

    private void notifyInitialized() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initialized!");

        BusProvider.getInstance().post(new GrowGiftingInitializedEvent());

        GrowHighway.getInstance().sendEvent("gift_init", new JSONObject());
    }

    private void notifyRetrieveStarted() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval started!");

        BusProvider.getInstance().post(new GiftsRetrieveStartedEvent());

        GrowHighway.getInstance().sendEvent(GrowGifting.GIFTS_RETRIEVE_STARTED, new JSONObject());
    }
    
    void notifyRetrieveFinished(List<Gift> gifts) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieved successfully!");

        BusProvider.getInstance().post(new GiftsRetrieveFinishedEvent(gifts));

        GrowHighway.getInstance().sendEvent(GrowGifting.GIFTS_RETRIEVE_FINISHED, new JSONObject());
    }

    void notifyRetrieveFailed(String message) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gifts retrieval failed: " + message);

        BusProvider.getInstance().post(new GiftsRetrieveFailedEvent(message));

        GrowHighway.getInstance().sendEvent(GrowGifting.GIFTS_RETRIEVE_FAILED, new JSONObject());
    }
    
    private void notifyHandOutSuccess(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift " + gift.ID + " was handed out");

        BusProvider.getInstance().post(new GiftHandOutSuccessEvent(gift));

        JSONObject extraDetails = new JSONObject();
        try {
            extraDetails.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift handed out event: " + exc.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GrowGifting.GIFT_HAND_OUT_SUCCESS, extraDetails);
    }

    final void notifyHandOutFailed(Gift gift, String message) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gift " + gift.ID + " FAILED to hand out: " + message);

        BusProvider.getInstance().post(new GiftHandOutFailedEvent(gift, message));

        JSONObject extraDetails = new JSONObject();
        try {
            extraDetails.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException exc) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift hand out failed event: " + exc.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GrowGifting.GIFT_HAND_OUT_FAILED, extraDetails);
    }

    /**
     * Shuts gifting down when the server answers that this application
     * is not allowed to use it.
     *
     * @param httpResp http response to check
     * @return was turned off ?
     */
    boolean handleHttpResponse(HttpResponse httpResp) {
        // A value of -1 stands for no response. For example, a 403 reply shuts gifting down and
        // returns true, while null or any other status returns false and changes nothing.
        int sc = -1;
        if (httpResp != null) {
            sc = httpResp.getStatusLine().getStatusCode();
        }

        if (sc == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "This application is not allowed use Gifting, shutting down Gifting!");

            this.shutdown();

            return true;
        }

        return false;
    }

    /**
     * A null or empty list starts no thread.
     */
    void startHandOut(List<Gift> gifts) {
        if (gifts == null || gifts.isEmpty()) {
            return;
        }

        new Thread(new HandOutGiftsTask(this, gifts)).start();
    }

    /**
     * Gives the items of every gift and reports each hand out
     *
     * @param gifts List of gifts to hand out
     */
    void handOutGifts(List<Gift> gifts) {
        // Each gift's items are credited through the helper and success is reported right after.
        // giveGiftItem logs a missing item without throwing, so success is reported for that gift
        // as well.
        for (Gift gift : gifts) {
            dependencies.giveGiftItem(gift);
            notifyHandOutSuccess(gift);
        }
    }
}
