/*
 * Stand-in for the store module, which this project uses but does not hold: the virtual items
 * that the game defines and their balances, kept in memory. Only the calls that gifting makes,
 * plus initialize, the one set-up call a game makes.
 */
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.HashMap;
import java.util.Map;

public final class StoreInventory {

    private static final Map<String, Integer> balances = new HashMap<String, Integer>();

    private StoreInventory() {}

    /** Defines the game's items with their starting balances. */
    public static void initialize(Map<String, Integer> startingBalances) {
        synchronized (balances) {
            balances.clear();
            balances.putAll(startingBalances);
        }
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
    }

    public static int getVirtualItemBalance(String itemId) throws VirtualItemNotFoundException {
        synchronized (balances) {
            Integer balance = balances.get(itemId);
            if (balance == null) {
                throw new VirtualItemNotFoundException(itemId);
            }
            return balance;
        }
    }

    public static void giveVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        synchronized (balances) {
            balances.put(itemId, getVirtualItemBalance(itemId) + amount);
        }
    }

    public static void takeVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        synchronized (balances) {
            balances.put(itemId, getVirtualItemBalance(itemId) - amount);
        }
    }
}
