package com.dralatec.highway;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the app that Highway reports on. Each component adds its own entry to hw_init's
 * extra and receives the data the server asks for on connect.
 */
public abstract class HighwayComponent {

    private final String infoKey;
    private boolean active = false;
    List<String> neededData = new ArrayList<String>();

    protected HighwayComponent(String infoKey) {
        this.infoKey = infoKey;
    }

    public synchronized void start() {
        active = true;
    }

    public synchronized void shutdown() {
        active = false;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public boolean isPending() {
        return false;
    }

    public synchronized void setNeededData(List<String> neededData) {
        this.neededData = neededData;
    }

    public void addExtraInfo(JSONObject extra) throws JSONException {
        extra.put(infoKey, true);
    }
}
