package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the services. Events are posted from worker threads too, so the bus
 * takes posts from any thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {}

    public static Bus getInstance() {
        return BUS;
    }
}
