/*
 * Posted when sending a gift fails; it carries the gift and the failure message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFailedEvent {
    public final Gift Gift;
    public final String Message;

    public GiftSendFailedEvent(Gift gift, String message) {
        this.Gift = gift;
        this.Message = message;
    }
}
