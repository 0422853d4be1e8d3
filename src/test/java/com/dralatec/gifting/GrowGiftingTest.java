/*
 * Tests GrowGifting against the in-process server, with the store and profile services set up in
 * the same process. Gifting reports itself initialized at once but retrieves gifts only after both
 * the store and the profile are initialized. Sending takes the items from the sender's balance and
 * posts the gift. On the recipient's side, a retrieved gift is deleted on the server first and
 * only then handed out, adding its items. Tests play sender and recipient in one process by
 * recreating the gifting and profile singletons.
 */
package com.dralatec.gifting;

import static com.dralatec.profile.domain.IProvider.Provider.FACEBOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.StandInServerTestCase;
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
import com.dralatec.highway.UIDType;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.network.HttpHelper;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.store.StoreInventory;
import com.squareup.otto.Subscribe;

import highwayserver.HighwayServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class GrowGiftingTest extends StandInServerTestCase {
    @Subscribe public void on(GrowGiftingInitializedEvent e) { events.add(e); }
    @Subscribe public void on(GiftSendStartedEvent e) { events.add(e); }
    @Subscribe public void on(GiftSendFinishedEvent e) { events.add(e); }
    @Subscribe public void on(GiftSendFailedEvent e) { events.add(e); }
    @Subscribe public void on(GiftsRetrieveStartedEvent e) { events.add(e); }
    @Subscribe public void on(GiftsRetrieveFinishedEvent e) { events.add(e); }
    @Subscribe public void on(GiftsRetrieveFailedEvent e) { events.add(e); }
    @Subscribe public void on(GiftHandOutSuccessEvent e) { events.add(e); }
    @Subscribe public void on(GiftHandOutFailedEvent e) { events.add(e); }

    private static GrowGifting gifting() {
        return GrowGifting.getInstance();
    }

    private static int coins() throws Exception {
        return StoreInventory.getVirtualItemBalance("coin");
    }

    /**
     * Sets up a game whose player holds the given number of coins; login() then makes the uid
     * social and waits for the first retrieval.
     */
    private void startGame(int coins) {
        GrowHighway.getInstance().initialize(GAME_KEY, "test");
        GrowHighway.getInstance().start();
        gifting().initialize();
        StoreInventory.initialize(Map.of("coin", coins));
        DralatecProfile.getInstance().initialize();
    }

    private void login(String player) throws Exception {
        DralatecProfile.getInstance().login(FACEBOOK, player);
        // The login triggers a retrieval, and each test's later event counts assume it has
        // finished.
        await("social uid", () -> GrowHighway.getInstance().getUIDType() == UIDType.SOCIAL);
        await("retrieval", () -> of(GiftsRetrieveFinishedEvent.class).size() == 1);
    }

    /** The recipient plays next: fresh gifting and profile, bob's profile stored before it reports ready. */
    private void startGameAsBob() throws Exception {
        // The old gifting instance and its dependencies helper leave the bus first, or they would
        // react to bob's events alongside the new ones.
        gifting().dependencies.unregister();
        BusProvider.getInstance().unregister(gifting());
        field(GrowGifting.class, "instance").set(null, null);
        field(DralatecProfile.class, "instance").set(null, null);
        gifting().initialize();
        StoreInventory.initialize(Map.of("coin", 0));
        // Bob logs in before the profile is initialized, so retrieval waits for the test's own
        // initialize call.
        DralatecProfile.getInstance().login(FACEBOOK, "bob");
    }

    @Test
    public void initializeWaitsForStoreAndProfile() throws Exception {
        GrowHighway.getInstance().initialize(GAME_KEY, "test");
        GrowHighway.getInstance().start();
        gifting().initialize();
        // The initialized event arrives right away, before the store and profile are set up.
        assertEquals(1, of(GrowGiftingInitializedEvent.class).size());
        DralatecProfile.getInstance().login(FACEBOOK, "alice");
        await("social uid", () -> GrowHighway.getInstance().getUIDType() == UIDType.SOCIAL);

        StoreInventory.initialize(Map.of("coin", 0));
        // The store alone is not enough; retrieval starts only once the profile is initialized as
        // well.
        assertTrue(of(GiftsRetrieveStartedEvent.class).isEmpty());
        DralatecProfile.getInstance().initialize();
        assertEquals(1, of(GiftsRetrieveStartedEvent.class).size());
        await("retrieval", () -> of(GiftsRetrieveFinishedEvent.class).size() == 1);
        // gift_init is found as a quoted string in the log, since it arrives as an event name
        // inside a fastlane body.
        await("gift_init", () -> serverLog().contains("\"gift_init\""));
    }

    @Test
    public void sendGiftTakesTheItemsAndReportsTheServersGiftId() throws Exception {
        startGame(5);
        login("alice");
        assertTrue(gifting().sendGift(FACEBOOK.getValue(), "bob", "coin", 5, true));
        assertEquals(1, of(GiftSendStartedEvent.class).size());
        await("sent", () -> of(GiftSendFinishedEvent.class).size() == 1);

        JSONObject sent = requests("/services/gifting/send", 200).get(0);
        assertEquals("bob", sent.getString("toProfileId"));
        assertEquals(5, sent.getJSONObject("payload").getInt("itemsAmount"));
        // The 5 coins left alice's balance: 5 - 5 = 0.
        assertEquals(0, coins());
        assertEquals("gift-3", of(GiftSendFinishedEvent.class).get(0).Gift.ID);
    }

    @Test
    public void sendGiftRefusesWhenNotReadyOrNotApproved() throws Exception {
        startGame(5);
        await("device uid", () -> GrowHighway.getInstance().getUIDType() == UIDType.DEVICE);
        // Refused while the uid is still a device uid, before any login.
        assertFalse(gifting().sendGift(0, "bob", "coin", 1));
        login("alice");

        // Each call is refused for its own reason: provider 7, an item "gem" the store was not
        // given, and 6 coins with the flag set while alice holds 5.
        assertFalse(gifting().sendGift(7, "bob", "coin", 1));
        assertFalse(gifting().sendGift(0, "bob", "gem", 1));
        assertFalse(gifting().sendGift(0, "bob", "coin", 6, true));
        // None of the refused calls posted a start event, so the checks happen before any request.
        assertTrue(of(GiftSendStartedEvent.class).isEmpty());
    }

    @Test
    public void sendFailuresAreReportedAndOnlyA403ShutsGiftingDown() throws Exception {
        startGame(5);
        login("alice");
        // A null recipient makes the send fail, and after the failure the balance is still 5.
        assertTrue(gifting().sendGift(0, null, "coin", 1, true));
        await("failed", () -> of(GiftSendFailedEvent.class).size() == 1);
        assertEquals(5, coins());

        // Changing the server's key by reflection makes it answer 403 to the next send. The key is
        // restored afterwards, so the log check and later requests use the right one.
        field(HighwayServer.class, "gameKey").set(server, "another game's key");
        assertTrue(gifting().sendGift(0, "bob", "coin", 1));
        await("refused", () -> of(GiftSendFailedEvent.class).size() == 2);
        field(HighwayServer.class, "gameKey").set(server, GAME_KEY);
        assertEquals(1, requests("/services/gifting/send", 403).size());
        // Only the 403 shut gifting down; after the earlier failure, sending was still accepted.
        assertFalse(gifting().sendGift(0, "bob", "coin", 1));
    }

    @Test
    public void pendingGiftsAreDeletedThenHandedOut() throws Exception {
        startGame(0);
        login("alice");
        // Without the final flag, sending 3 coins is accepted with a balance of 0, and the balance
        // stays at 0.
        assertTrue(gifting().sendGift(0, "bob", "coin", 3));
        await("sent", () -> of(GiftSendFinishedEvent.class).size() == 1);
        assertEquals(0, coins());
        String id = of(GiftSendFinishedEvent.class).get(0).Gift.ID;

        startGameAsBob();
        DralatecProfile.getInstance().initialize();
        // The count includes alice's earlier retrieval; bob's retrieval makes it two.
        assertEquals(2, of(GiftsRetrieveStartedEvent.class).size());
        await("hand out", () -> of(GiftHandOutSuccessEvent.class).size() == 1);

        assertEquals(id, of(GiftsRetrieveFinishedEvent.class).get(1).Gifts.get(0).ID);
        // The delete request carries the same gift id, and only after it are the 3 coins added to
        // bob's 0.
        assertEquals(id, requests("/services/gifting/delete", 200).get(0).getString("giftId"));
        assertEquals(3, coins());
        assertEquals(id, of(GiftHandOutSuccessEvent.class).get(0).Gift.ID);
    }

    @Test
    public void aGiftWhoseDeleteFailsIsNotHandedOutButTheRestAre() throws Exception {
        startGame(0);
        login("alice");
        gifting().sendGift(0, "bob", "coin", 3);
        await("first sent", () -> of(GiftSendFinishedEvent.class).size() == 1);
        gifting().sendGift(0, "bob", "coin", 4);
        await("second sent", () -> of(GiftSendFinishedEvent.class).size() == 2);
        String gone = of(GiftSendFinishedEvent.class).get(1).Gift.ID;

        startGameAsBob();
        // Deleted elsewhere once retrieved, before this client deletes it.
        Object deleter = new Object() {
            // Posting directly with HttpHelper deletes the 4-coin gift on the server, so the
            // client's own delete of it fails.
            @Subscribe public void on(GiftsRetrieveFinishedEvent e) throws Exception {
                HttpHelper.post(new JSONObject().put("gameKey", GAME_KEY).put("giftId", gone),
                        "http://localhost:" + server.getPort() + "/services/gifting/delete");
            }
        };
        BusProvider.getInstance().register(deleter);
        try {
            DralatecProfile.getInstance().initialize();
            await("hand out", () -> of(GiftHandOutSuccessEvent.class).size() == 1);
        } finally {
            // Unregistered in finally so the deleter does not outlive the test on the shared bus.
            BusProvider.getInstance().unregister(deleter);
        }

        // Only the 3-coin gift is handed out: 0 + 3 = 3. The gift whose delete failed is reported
        // as failed and adds nothing.
        assertEquals(gone, of(GiftHandOutFailedEvent.class).get(0).Gift.ID);
        assertEquals(3, coins());
    }

    @Test
    public void aFailedRetrievalLetsTheNextOneHandOutTheWaitingGift() throws Exception {
        startGame(0);
        login("alice");
        int port = server.getPort();
        // With the server stopped, posting the uid-changed event starts a retrieval that fails.
        server.stop();
        BusProvider.getInstance().post(new HighwayUidChangedEvent());
        await("failed", () -> of(GiftsRetrieveFailedEvent.class).size() == 1);

        // A new server on the same port keeps the client's configured URL valid. A gift from bob
        // to alice is posted to it directly before the next retrieval.
        server = new HighwayServer(GAME_KEY, port, packagesFolder, new PrintStream(OutputStream.nullOutputStream()));
        HttpHelper.post(new JSONObject().put("gameKey", GAME_KEY).put("uid", "bob")
                        .put("toProvider", FACEBOOK.getValue()).put("toProfileId", "alice")
                        .put("payload", new GiftPayload("coin", 4, false).toJSONObject()),
                "http://localhost:" + port + "/services/gifting/send");
        BusProvider.getInstance().post(new HighwayUidChangedEvent());
        await("hand out", () -> of(GiftHandOutSuccessEvent.class).size() == 1);
        // The retrieval after the failure hands out bob's 4 coins to alice's 0.
        assertEquals(4, coins());
    }
}
