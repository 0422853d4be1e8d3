/*
 * Runnable that sends one gift to the gifting/send service through
 * HighwayDependencies.sendRequest. The SendGiftCallback built from this task fills the body and
 * handles the answer.
 */
package com.dralatec.gifting;

import com.dralatec.highway.HighwayDependencies;

/** Sends one gift to the server. */
class SendGiftTask implements Runnable {
    final GrowGifting gifting;
    final Gift gift;

    SendGiftTask(GrowGifting gifting, Gift gift) {
        this.gifting = gifting;
        this.gift = gift;
    }

    @Override
    public void run() {
        HighwayDependencies.sendRequest("gifting/send", new SendGiftCallback(this));
    }
}
