package com.dralatec.gifting;

import com.dralatec.highway.HighwayDependencies;

/** Asks the server for the gifts pending for this user's profiles. */
class RetrieveGiftsTask implements Runnable {
    final GrowGifting gifting;

    RetrieveGiftsTask(GrowGifting gifting) {
        this.gifting = gifting;
    }

    @Override
    public void run() {
        HighwayDependencies.sendRequest("gifting/retrieve", new RetrieveGiftsCallback(this));
    }
}
