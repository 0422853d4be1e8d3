/*
 * Posted when a retrieved gift couldn't be handed out; it carries the gift and the failure
 * message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutFailedEvent {
    public final Gift Gift;
    public final String Message;

    public GiftHandOutFailedEvent(Gift gift, String message) {
        this.Gift = gift;
        this.Message = message;
    }
}
