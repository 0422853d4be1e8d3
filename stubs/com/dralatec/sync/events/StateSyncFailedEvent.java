/* Part of the sync module stand-in: an event of the state sync that this app does not have. */
package com.dralatec.sync.events;

public class StateSyncFailedEvent {
}
