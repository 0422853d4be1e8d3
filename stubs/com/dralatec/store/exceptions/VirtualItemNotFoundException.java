/* Part of the store module stand-in: thrown for an item that the store does not define. */
package com.dralatec.store.exceptions;

public class VirtualItemNotFoundException extends Exception {
    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item not found: " + itemId);
    }
}
