/*
 * Empty bus event signalling a uid change; gifting answers it by retrieving gifts.
 */
package com.dralatec.highway.events;

public class HighwayUidChangedEvent {
}
