/*
 * Posted with the list of retrieved gifts; the example sizes its hand-out latch from it.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

import java.util.List;

public class GiftsRetrieveFinishedEvent {
    public final List<Gift> Gifts;

    public GiftsRetrieveFinishedEvent(List<Gift> gifts) {
        this.Gifts = gifts;
    }
}
