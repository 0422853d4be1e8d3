package com.dralatec.gifting;

import com.dralatec.highway.HighwayDependencies;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes each retrieved gift on the server. The callbacks of the batch share one list of
 * deleted gifts and one remaining count, so the last of them hands the batch out.
 */
class HandOutGiftsTask implements Runnable {
    final GrowGifting growGifting;
    final List<Gift> gifts;

    HandOutGiftsTask(GrowGifting growGifting, List<Gift> gifts) {
        this.growGifting = growGifting;
        this.gifts = gifts;
    }

    @Override
    public void run() {
        List<Gift> deletedGifts = new ArrayList<Gift>();
        int[] remaining = {gifts.size()};

        for (Gift gift : gifts) {
            HighwayDependencies.sendRequest("gifting/delete",
                    new DeleteGiftsCallback(this, gift, deletedGifts, remaining));
        }
    }
}
