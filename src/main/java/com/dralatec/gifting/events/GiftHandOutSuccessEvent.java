/*
 * Posted when a retrieved gift has been handed out; it carries that gift.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutSuccessEvent {
    public final Gift Gift;

    public GiftHandOutSuccessEvent(Gift gift) {
        this.Gift = gift;
    }
}
