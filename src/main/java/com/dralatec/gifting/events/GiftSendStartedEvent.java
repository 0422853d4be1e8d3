/*
 * Posted when sending a gift begins; it carries the gift being sent.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendStartedEvent {
    public final Gift Gift;

    public GiftSendStartedEvent(Gift gift) {
        this.Gift = gift;
    }
}
