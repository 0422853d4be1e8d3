/*
 * Posted once a gift has been sent; it carries the sent gift.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFinishedEvent {
    public final Gift Gift;

    public GiftSendFinishedEvent(Gift gift) {
        this.Gift = gift;
    }
}
