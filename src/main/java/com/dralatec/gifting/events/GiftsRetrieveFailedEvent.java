/*
 * Posted when retrieving gifts fails; it carries only the failure message.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveFailedEvent {
    public final String Message;

    public GiftsRetrieveFailedEvent(String message) {
        this.Message = message;
    }
}
