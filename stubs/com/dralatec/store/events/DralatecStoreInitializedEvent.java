/* Part of the store module stand-in: posted once the store's items are defined. */
package com.dralatec.store.events;

public class DralatecStoreInitializedEvent {
}
