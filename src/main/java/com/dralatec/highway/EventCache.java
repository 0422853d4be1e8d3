package com.dralatec.highway;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events that wait to be sent, kept in the app's private storage so that they survive a restart.
 * Each event has a key made of the prefix and a sequence number, and the oldest goes first.
 */
public class EventCache {

    private static final String TAG = "DRALATEC EventCache";
    private static final String KEY = "key";
    private static final String SEQUENCE = "sequence";
    private static final int MAX_EVENTS = 1000;

    private final SharedPreferences prefs;
    private final String keyPrefix;
    private final TreeMap<Long, JSONObject> events = new TreeMap<Long, JSONObject>();
    private long sequence;

    public EventCache(String name, String keyPrefix) {
        this.keyPrefix = keyPrefix;
        this.prefs = DralatecApp.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        this.sequence = prefs.getLong(SEQUENCE, 0);

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(keyPrefix)) {
                try {
                    events.put(sequenceOf(entry.getKey()), new JSONObject((String) entry.getValue()));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't read cached event " + entry.getKey());
                }
            }
        }
    }

    private long sequenceOf(String key) {
        return Long.parseLong(key.substring(keyPrefix.length()));
    }

    /**
     * Wraps the post data as {"postData": ..., "key": ...}, the key being what remove finds it by.
     */
    public synchronized JSONObject createEvent(JSONObject postData) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("postData", postData);
        event.put(KEY, keyPrefix + sequence++);
        prefs.edit().putLong(SEQUENCE, sequence).apply();
        return event;
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    public synchronized boolean isFull() {
        return events.size() >= MAX_EVENTS;
    }

    public synchronized void add(JSONObject event) {
        String key = event.optString(KEY);
        events.put(sequenceOf(key), event);
        prefs.edit().putString(key, event.toString()).apply();
    }

    /** @return the oldest event, or null when the cache is empty */
    public synchronized JSONObject next() {
        return events.isEmpty() ? null : events.firstEntry().getValue();
    }

    public synchronized void remove(JSONObject event) {
        String key = event.optString(KEY);
        events.remove(sequenceOf(key));
        prefs.edit().remove(key).apply();
    }

    /** Waits until what add and remove wrote has reached the disk. */
    public synchronized void stop() {
        prefs.edit().commit();
    }
}
