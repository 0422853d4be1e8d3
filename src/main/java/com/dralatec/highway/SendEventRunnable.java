package com.dralatec.highway;

import org.json.JSONObject;

/**
 * Builds an event and hands it to GrowHighway, which sends or caches it. With processCache set,
 * the cached events are processed afterwards.
 */
class SendEventRunnable implements Runnable {

    private final GrowHighway highway;
    private final String eventName;
    private final JSONObject extra;
    private final boolean processCache;

    SendEventRunnable(GrowHighway highway, String eventName, JSONObject extra, boolean processCache) {
        this.highway = highway;
        this.eventName = eventName;
        this.extra = extra;
        this.processCache = processCache;
    }

    @Override
    public void run() {
        JSONObject event = highway.buildPostData(eventName, extra);
        if (event == null) {
            return;
        }

        highway.processEvent(event, false);

        if (processCache) {
            highway.processCache();
        }
    }
}
