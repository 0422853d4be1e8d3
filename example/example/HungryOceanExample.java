/*
 * Drives one end-to-end run of the game's services under Robolectric. Highway starts and sends a
 * start event, then the DLC package is synced and its files listed. Next the player logs in,
 * pending gifts are awaited and handed out, and one gift is sent to a friend. Each step that
 * finishes on another thread is awaited through a CountDownLatch. The matching @Subscribe handler
 * counts that latch down on success and on failure alike, so no step holds the run longer than its
 * 15-second timeout.
 */
package example;

import com.dralatec.BusProvider;
import com.dralatec.dlc.GrowDLC;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.gifting.GrowGifting;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.UIDType;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.StoreInventory;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, run under Robolectric against the server stand-in that README.md starts:
 * Highway, a DLC sync of the shipped package, then a gift from one player to another.
 *
 *   mvn -q test -Dtest=HungryOceanExample -Dplayer=alice -Dfriend=bob
 */
@RunWith(RobolectricTestRunner.class)
public class HungryOceanExample {
    /**
     * The one virtual item: the inventory is seeded with 10 of it, and 3 of it go out as the gift.
     */
    private static final String ITEM = "pearl";

    /**
     * Each of these one-shot latches is released by either the finished or the failed handler of
     * its step.
     */
    private final CountDownLatch synced = new CountDownLatch(1);
    private final CountDownLatch retrieved = new CountDownLatch(1);
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Starts at zero, so awaiting it returns at once when no retrieval result arrives.
     * onGiftsRetrieved swaps in a latch sized to the batch. It is volatile because handlers run on
     * the posting thread, not on the test thread.
     */
    private volatile CountDownLatch handedOut = new CountDownLatch(0);

    @Test
    public void play() throws Exception {
        String player = System.getProperty("player", "alice");
        String friend = System.getProperty("friend", "bob");
        // Registers before any service starts, so events posted as soon as the services run reach
        // the handlers.
        BusProvider.getInstance().register(this);

        GrowHighway highway = GrowHighway.getInstance();
        highway.initialize("hungry-ocean-key", "example");
        highway.start();
        highway.sendEvent("example_started", new JSONObject().put("player", player));

        GrowDLC.getInstance().initialize();
        GrowDLC.getInstance().startSync("ocean_pack");
        // A timeout only makes await return false, and that result is ignored, so the run goes on
        // without a sync event.
        synced.await(15, TimeUnit.SECONDS);
        for (String file : GrowDLC.getInstance().getListOfFiles("ocean_pack")) {
            System.out.println("Package file: " + file);
        }

        GrowGifting.getInstance().initialize();
        StoreInventory.initialize(Collections.singletonMap(ITEM, 10));
        DralatecProfile.getInstance().initialize();

        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, player);
        // Polls up to 300 times at 50 ms, about 15 seconds, for the uid to turn social after the
        // login, then goes on either way.
        for (int i = 0; i < 300 && highway.getUIDType() != UIDType.SOCIAL; i++) {
            Thread.sleep(50);
        }
        System.out.println("Logged in as " + player + " with uid " + highway.getDralatecUID()
                + " of type " + highway.getUIDType());

        // Must come before the next await: onGiftsRetrieved replaces handedOut, and waiting first
        // would only see the zero latch.
        retrieved.await(15, TimeUnit.SECONDS);
        handedOut.await(15, TimeUnit.SECONDS);
        printBalance();

        // The send result is awaited only when sendGift returns true; otherwise the run goes
        // straight to the final balance.
        if (GrowGifting.getInstance().sendGift(IProvider.Provider.FACEBOOK.getValue(), friend, ITEM, 3, true)) {
            sent.await(15, TimeUnit.SECONDS);
        }
        printBalance();
        BusProvider.getInstance().unregister(this);
    }

    private void printBalance() throws Exception {
        System.out.println("Balance of " + ITEM + ": " + StoreInventory.getVirtualItemBalance(ITEM));
    }

    @Subscribe
    public void onUidChanged(HighwayUidChangedEvent event) {
        System.out.println("Event: uid changed to " + GrowHighway.getInstance().getDralatecUID());
    }

    @Subscribe
    public void onSyncFinished(DLCPackageSyncFinishedEvent event) {
        System.out.println("Event: package " + event.PackageId + " synced");
        synced.countDown();
    }

    @Subscribe
    public void onSyncFailed(DLCPackageSyncFailedEvent event) {
        System.out.println("Event: package " + event.PackageId + " failed to sync: " + event.ErrorMessage);
        synced.countDown();
    }

    @Subscribe
    public void onGiftsRetrieved(GiftsRetrieveFinishedEvent event) {
        System.out.println("Event: " + event.Gifts.size() + " gift(s) retrieved");
        // Set before retrieved is released, so the test thread then awaits this latch. For
        // example, 2 gifts need 2 hand-out events, and 0 gifts leave it open.
        handedOut = new CountDownLatch(event.Gifts.size());
        retrieved.countDown();
    }

    @Subscribe
    public void onGiftsRetrieveFailed(GiftsRetrieveFailedEvent event) {
        System.out.println("Event: gift retrieval failed: " + event.Message);
        // A failed retrieval leaves handedOut at zero, so the hand-out wait returns at once.
        retrieved.countDown();
    }

    @Subscribe
    public void onGiftHandedOut(GiftHandOutSuccessEvent event) {
        System.out.println("Event: gift " + event.Gift.ID + " of " + event.Gift.Payload.itemsAmount + " "
                + event.Gift.Payload.associatedItemId + " from " + event.Gift.FromUID + " received");
        handedOut.countDown();
    }

    @Subscribe
    public void onGiftHandOutFailed(GiftHandOutFailedEvent event) {
        System.out.println("Event: gift " + event.Gift.ID + " failed to hand out: " + event.Message);
        handedOut.countDown();
    }

    @Subscribe
    public void onGiftSent(GiftSendFinishedEvent event) {
        System.out.println("Event: gift " + event.Gift.ID + " sent to " + event.Gift.ToProfileId);
        sent.countDown();
    }

    @Subscribe
    public void onGiftSendFailed(GiftSendFailedEvent event) {
        System.out.println("Event: gift to " + event.Gift.ToProfileId + " failed: " + event.Message);
        sent.countDown();
    }
}
