/*
 * Carries no data; subscribers on the bus react to its type alone.
 */
package com.dralatec.gifting.events;

public class GrowGiftingInitializedEvent {
}
