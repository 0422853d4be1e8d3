package com.dralatec.highway;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.components.CoreComponent;
import com.dralatec.highway.components.ProfileComponent;
import com.dralatec.highway.components.StoreComponent;
import com.dralatec.highway.components.SyncComponent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.network.HttpHelper;
import com.dralatec.highway.network.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The main class for the DRALATEC Highway service.
 */
public class GrowHighway {
    public static final String VERSION = "2.0.0";
    public static final int ServiceVersion = 3;

    private static final String TAG = "DRALATEC GrowHighway";

    private static GrowHighway instance;

    private boolean initialized;
    private Timer timer;
    EventCache eventCache;
    private boolean componentsReady;
    boolean connected;
    String uid;
    UIDType uidType;
    boolean socialConnect;
    private boolean imAliveRunning;
    private boolean cacheLocked;
    boolean connecting;
    private boolean started;
    private ReentrantLock lock;
    boolean stopDurationPending;
    private Set<HighwayComponent> components;
    private ScheduledFuture<?> imAliveFuture;
    private final ScheduledExecutorService imAliveExecutor = Executors.newScheduledThreadPool(5);

    private GrowHighway() {
        this.initialized = false;
        this.timer = null;
        this.eventCache = null;
        // checkComponentsReady asks the components until all of them are ready.
        this.componentsReady = false;
        this.connected = false;
        this.uid = null;
        this.uidType = null;
        this.socialConnect = false;
        this.imAliveRunning = false;
        this.cacheLocked = false;
        this.connecting = false;
        this.started = false;
        this.lock = new ReentrantLock();
        this.stopDurationPending = false;
        this.components = new HashSet<HighwayComponent>();
        eventCache = new EventCache("HWEvents", "event.");
        // Restores the uid kept by setUid, so a restarted client begins with the last known uid.
        loadUid();
    }

    private AsyncTask<Object, Object, Object> buildTask(String oldUid) {
        return new ConnectTask(this, oldUid);
    }

    JSONObject buildPostData(String eventName, JSONObject extra) {

        if (extra == null) {
            extra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
        }

        try {
            JSONObject postData = HighwayDependencies.createPostData();

            if (postData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
                return null;
            }

            // Only hw_init carries the Highway version, component info and app info. Other events
            // send their extra as given.
            if (eventName.equals("hw_init")) {
                addExtraInfo(extra);
                DralatecUtils.LogDebug(TAG, "Added extra info to hw_init event: "
                                + extra.toString());
            }
            postData.put("name", eventName);
            postData.put("extra", extra);

            // Returns null if the post data can't be built or a JSON error occurs.
            return eventCache.createEvent(postData);

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: "
                            + e.getLocalizedMessage());
        }

        return null;
    }

    private void addComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Highway components");
        addComponent(new CoreComponent());
        if (HighwayDependencies.isStoreAvailable()) {
            addComponent(new StoreComponent());
        }
        if (HighwayDependencies.isProfileAvailable()) {
            addComponent(new ProfileComponent());
        }
        if (HighwayDependencies.isSyncAvailable()) {
            addComponent(new SyncComponent());
        }
    }

    private void addComponent(HighwayComponent component) {
        components.add(component);
    }


    /**
     * Called for non-2xx responses, and with null for a connect that got no answer. While
     * disconnected this schedules one reconnect attempt. A 401 shuts the client down until start is
     * called again.
     */
    void handleHttpResponse(HttpResponse response) {
        if (!connected) {
            scheduleReconnect();
        }

        if (response != null && response.getStatusLine().getStatusCode() == 401) {
            shutdown();
        }
    }

    void setNeededData(JSONArray neededData) {
        if (neededData == null) {
            return;
        }

        List<String> neededDataList = new ArrayList<String>();
        for (int i = 0; i < neededData.length(); i++) {
            try {
                neededDataList.add(neededData.getString(i));
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't get needed element from neededData. index: " + i);
            }
        }

        // Each component gets the same list. Elements that fail to parse are skipped, so the list
        // may be shorter than neededData.
        for (HighwayComponent component : getHighwayComponents()) {
            component.setNeededData(neededDataList);
        }
    }

    private void addExtraInfo(JSONObject extra) {
        try {
            extra.put("hv", VERSION);

            for (HighwayComponent component : getHighwayComponents()) {
                component.addExtraInfo(extra);
            }

            addAppInfo(extra);

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't create extra info json. error: "
                            + e.getLocalizedMessage());
        }
    }

    void processEvent(JSONObject event, boolean fromCache) {

        String eventName;
        try {
            eventName = event.getJSONObject("postData").getString("name");
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't parse event when trying to send it. error: " + e.getLocalizedMessage());
            return;
        }

        // A new event goes out directly only when the cache is empty, so it never overtakes cached
        // events. Otherwise it is queued behind them.
        if ((fromCache || eventCache.isEmpty()) &&
                connected && checkComponentsReady() && !TextUtils.isEmpty(uid)) {
            // An event built before connect ended carries no uid yet.
            HighwayDependencies.prepareEvent(event);
            HighwayDependencies.executeTask(new SendEventTask(), event, fromCache);

            // After a login (unless the uid is already social) or a logout, connect runs again,
            // which clears the uid and starts a fresh ConnectTask.
            if ((eventName.equals("pr_login_finished") && uidType != UIDType.SOCIAL) ||
                    eventName.equals("pr_logout_finished")) {
                DralatecUtils.LogDebug(TAG, eventName + " connect");
                if (eventName.equals("pr_login_finished")) {
                    socialConnect = true;
                }
                connect();
            }
        } else if (fromCache) {
            // The cached event stays in the cache. Releasing the lock lets a later processCache
            // retry it.
            cacheLocked = false;
        } else {
            // A logout while events can't be sent clears the uid, so later events stay cached
            // until a new uid is set.
            if (eventName.equals("pr_logout_finished")) {
                setUid(null);
            }
            storeEvent(event, true);
        }
    }

    /**
     * Only one connect runs at a time. Calls made while connecting is true return at once.
     */
    final synchronized void connect() {
        if (connecting) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to connect (Someone else is doing it already)");
            return;
        }
        connecting = true;
        connected = false;

        String oldUid = uid;
        // With the uid empty, processEvent and processCache hold every event in the cache until a
        // new uid is set. The old uid is handed to the task.
        setUid(null);

        HighwayDependencies.executeTask(buildTask(oldUid), "");
    }

    /**
     * Keeps the uid in KeyValueStorage, which loadUid reads, and in shared preferences. A null or
     * empty uid removes it from both.
     */
    void setUid(String uid) {
        // Write to persistent storage
        SharedPreferences.Editor editor =
                DralatecApp.getAppContext().getSharedPreferences("store.verification.prefs", Context.MODE_PRIVATE).edit();

        // Caching the uid for crash safety
        this.uid = uid;
        if (TextUtils.isEmpty(uid)) {
            KeyValueStorage.deleteKeyValue("dralatec.highway.uid");
            editor.remove("uid");
        } else {
            KeyValueStorage.setValue("dralatec.highway.uid", uid);
            editor.putString("uid", uid);
        }

        editor.commit();
    }

    private void addAppInfo(JSONObject extra) {
        String pkgName = DralatecApp.getAppContext().getPackageName();

        try {
            extra.put("pn", pkgName);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add bundleId info to json. error: "
                    + e.getLocalizedMessage());
        }

        PackageManager pm = DralatecApp.getAppContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            extra.put("vc", info.versionCode);
            extra.put("vn", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            DralatecUtils.LogError(TAG, "Couldn't get package manager for " +
                    pkgName + " - error: " + e.getLocalizedMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add app version info to json. error: "
                    + e.getLocalizedMessage());
        }


        try {
            extra.put("dn", pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)).toString());
        } catch (PackageManager.NameNotFoundException e) {
            DralatecUtils.LogError(TAG, "Couldn't get package manager for " +
                    pkgName + " - error: " + e.getLocalizedMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add app name info to json. error: "
                    + e.getLocalizedMessage());
        }
    }

    private void storeEvent(JSONObject event, boolean processCache) {
        // When the cache is full, the event is dropped without notice.
        if (eventCache.isFull()) {
            return;
        }

        eventCache.add(event);

        if (processCache) {
            processCache();
        }
    }

    private void registerNetworkReceiver() {
        DralatecUtils.LogDebug(TAG, "Setting up broadcast receiver.");
        IntentFilter networkConnectivityFilter = new IntentFilter();
        networkConnectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        Context context = DralatecApp.getAppContext();
        context.registerReceiver(new NetworkStateReceiver(), networkConnectivityFilter);
    }

    /**
     * The started flag makes repeated calls harmless. Afterwards start can run again and will
     * re-register and reconnect.
     */
    private synchronized void shutdown() {
        if (!started) {
            return;
        }

        started = false;
        eventCache.stop();
        cancelReconnect();

        for (HighwayComponent component : getHighwayComponents()) {
            component.shutdown();
        }

        BusProvider.getInstance().unregister(this);

        DralatecUtils.LogDebug(TAG, "Highway client was shutdown");
    }

    /**
     * Reconnects only when the network is available. Any pending timer is replaced, so only one
     * attempt is scheduled, 2000 ms ahead.
     */
    private void scheduleReconnect() {
        if (NetworkStateReceiver.isNetworkAvailable()) {
            cancelReconnect();
            timer = new Timer();
            timer.schedule(new ReconnectTimerTask(this), 2000);
        }
    }

    final void cancelReconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    final boolean anyComponentActive() {
        boolean anyActive = false;
        // Every component's isActive is called; the loop does not stop at the first active one.
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.isActive()) {
                anyActive = true;
            }
        }
        return anyActive;
    }

    /** Fetches the singleton instance of GrowHighway.
     * @return Singleton instance of class GrowHighway
     */
    public static GrowHighway getInstance() {
        // Creation happens under the class lock, so concurrent first calls build only one
        // instance.
        synchronized (GrowHighway.class) {
            if (instance == null) {
                instance = new GrowHighway();
            }
        }
        return instance;
    }

    private boolean checkComponentsReady() {
        // Once every component has been ready, the true result is kept. While any is pending, the
        // components are asked again on each call.
        if (componentsReady) {
            return true;
        }

        componentsReady = true;
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.isPending()) {
                componentsReady = false;
                break;
            }
        }

        return componentsReady;
    }

    /** Processes cached events.
     *
     * Processes the cached queue of events by sending them to Highway
     */
    final synchronized void processCache() {
        // cacheLocked lets one cached event be in flight at a time. It is cleared when the event
        // is held back or fails. On success it is cleared and this method runs again, draining the
        // cache one event at a time.
        if (cacheLocked) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
            return;
        }

        cacheLocked = true;

        if (connected && checkComponentsReady() &&
                !TextUtils.isEmpty(uid)) {
            // null means the cache is empty, so the lock is released.
            JSONObject event = eventCache.next();
            if (event != null) {
                DralatecUtils.LogDebug(TAG, "Processing cached event: " + event);

                HighwayDependencies.prepareEvent(event);

                processEvent(event, true);
            } else {
                cacheLocked = false;
            }
        } else {
            cacheLocked = false;
        }
    }

    private void loadUid() {
        String sharedUID = KeyValueStorage.getValue("dralatec.highway.uid");
        this.uid = TextUtils.isEmpty(sharedUID) ? null : sharedUID;
    }

    final synchronized void sendStopDuration() {
        if (!stopDurationPending) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Sending stop-duration");
        // The uid is captured now, so the stop-duration is tied to the user at the moment of going
        // to background, even if the uid changes later.
        final String userAtBackground = uid;

        new Thread(new StopDurationRunnable(this, userAtBackground)).start();
    }

    /** Fetches list of active Highway components.
     * @return An unmodifiable collection of Highway components.
     */
    public Collection<HighwayComponent> getHighwayComponents() {
        return Collections.unmodifiableCollection(components);
    }

    /** Fetches the user's DRALATEC UID.
     * @return The current UID, or null if there is none
     */
    public synchronized String getDralatecUID() {
        return uid;
    }

    /** Fetches the UID type.
     * @return One of the UIDType enumeration values
     */
    public synchronized UIDType getUIDType() {
        return uidType;
    }

    /**
     * Initializes Highway by configuring it, adding Highway Components and
     * sending the "hw_init" event.
     * @param gameKey game key
     * @param environmentKey game environment
     */
    public void initialize(String gameKey, String environmentKey) {
        // A second call is ignored. Configuration, components and the network receiver are set up
        // only once.
        if (initialized) {
            DralatecUtils.LogError(TAG,
                "ERROR: DralatecStore failure: GrowHighway is already initialized. You can't initialize it twice!");
            return;
        }

        DralatecUtils.LogDebug(TAG, "GrowHighway initializing...");

        // Make sure the AsyncTask class is loaded.
        try {
            // Loading it here, on the caller's thread, runs its static setup before any worker
            // thread uses it. Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}

        HighwayConfig.getInstance().initialize(gameKey, environmentKey);

        // Write to persistent storage
        SharedPreferences prefs =
                DralatecApp.getAppContext().getSharedPreferences("store.verification.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gameKey", gameKey);
        editor.commit();

        addComponents();
        registerNetworkReceiver();

        // Mark as initialized
        initialized = true;

        // hw_init is sent on its own thread. initialized is already set, so a reentrant initialize
        // returns early.
        sendEvent("hw_init", new JSONObject(), false);
    }

    /** Fetches user's connection state.
     *
     * User has connected with her social information.
     * @return Whether the user has connected with her social information
     */
    public synchronized boolean isSocialConnect() {
        return socialConnect;
    }

    /** Catches an "app to background" event.
     *
     * Sends stop duration to Highway.
     * @param event Object represents an "app to background" event.
     *
     */
    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent event) {
        sendStopDuration();
        stopImAliveNagger();
    }

    /**
     * Catches an "app to foreground" event.
     * @param event Object represents an "app to foreground" event.
     */
    @Subscribe
    public void onAppToForegroundEvent(AppToForegroundEvent event) {
        connect();
    }

    /**
     * Catches a "network connected" event.
     * @param event Object represents a "network connected" event.
     */
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayNetworkConnectedEvent event) {
        // Ignored while in background. Coming back to the foreground calls connect instead.
        if (DralatecApp.ForegroundService.isBackground()) {
            return;
        }

        HighwayDependencies.executeTask(new NetworkConnectedTask(this), "");
    }

    /**
     * Catches a "network disconnected" event.
     * @param event Object represents a "network disconnected" event.
     */
    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayNetworkDisconnectedEvent event) {
        // With connected false, new events are cached rather than sent.
        connected = false;
        stopImAliveNagger();
    }

    /**
     * Queues an events up to be sent through the Highway service.
     *
     * This method can be called on any event to log it for tracking purposes.
     * The event may or may not be sent out immediately, depending on the
     * network connection state.
     * @param eventName Event's name
     * @param extra Event's extra info
     */
    public void sendEvent(String eventName, JSONObject extra) {
        sendEvent(eventName, extra, false);
    }

    /**
     * Queues an events up to be sent through the Highway service.
     *
     * This method can be called on any event to log it for tracking purposes.
     * The event may or may not be sent out immediately, depending on the
     * network connection state.
     * @param eventName Event's name
     * @param extra Event's extra info
     * @param processCache Flag passed on with the event
     */
    public void sendEvent(String eventName, JSONObject extra, boolean processCache) {
        // A null extra is sent as an empty one by buildPostData.
        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName +
                " with extra info: " + extra);

        new Thread(new SendEventRunnable(this, eventName, extra, processCache)).start();
    }

    /**
     * Sends meta-data to server.
     * @param extra Meta-data to send
     * @param callback Call-back that is called with the request's result
     */
    public void sendMetaData(final JSONObject extra, ResultCallback callback) {
        // When not connected, nothing is sent and the callback is not called.
        if (!connected) {
            DralatecUtils.LogDebug(TAG, "Not sending metadata b/c HW is not connected!");
            return;
        }

        HighwayDependencies.executeTask(new SendMetaDataTask(this), extra, callback);
    }

    /**
     * Starts Highway.
     *
     * - Starts all included components.
     * - Registers the Highway as an Otto subscriber.
     * - Connects to the Highway server
     */
    public synchronized void start() {
        if (this.started) {
            DralatecUtils.LogError(TAG, "Highway already started. Can't start it twice.");
            return;
        }

        if (!HighwayConfig.getInstance().isInitialized()) {
            DralatecUtils.LogError(TAG, "The service has not been configured. " +
                    "Did you call initialize... ?");
            return;
        }

        // Components start before the bus registration and connect, so they are running when
        // events and connection results arrive.
        this.started = true;

        DralatecUtils.LogDebug(TAG, "GrowHighway starting for url: " +
                HighwayConfig.getInstance().getHighwayUrl());
        for(HighwayComponent component : getHighwayComponents()) {
            component.start();
        }

        BusProvider.getInstance().register(this);

        connect();
    }

    /**
     * Starts sending "I'm Alive" notifications every 5 seconds.
     */
    public void startImAliveNagger() {
        // The lock guards only the flag. Scheduling happens after it is released.
        lock.lock();
        if (imAliveRunning) {
            lock.unlock();
            return;
        }

        imAliveRunning = true;
        lock.unlock();

        // The first ping runs at once, then one every 5 seconds. Every start uses the same
        // executor.
        imAliveFuture = imAliveExecutor.scheduleAtFixedRate(new ImAliveTask(this), 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Stops sending "I'm Alive" notifications every 5 seconds.
     */
    public void stopImAliveNagger() {
        lock.lock();
        if (!imAliveRunning) {
            lock.unlock();
            return;
        }

        imAliveRunning = false;
        lock.unlock();

        // cancel(false) lets a ping that is already running finish. Later runs are not started.
        imAliveFuture.cancel(false);
    }

    /**
     * Send event task.
     *
     * send an event in background and check HTTP response.
     */
    private class SendEventTask extends AsyncTask<Object, Object, Object> {

        protected String runInBackground(Object... params) {

            JSONObject event = (JSONObject)params[0];
            // Params are the event and a Boolean fromCache, in that order, as passed by
            // processEvent.
            boolean fromCache = (Boolean) params[1];
            sendEventRequest(event, fromCache);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        private void sendEventRequest(JSONObject event, boolean fromCache) {
            try {
                HttpResponse response = HttpHelper.post(event.getJSONObject("postData"),
                        HighwayConfig.getInstance().getFullHighwayUrl("fastlane"));
                if (response != null) {
                    // Any 2xx counts as success. Only a cached event is removed, and the next
                    // cached one is then sent.
                    if (response.getStatusLine().getStatusCode() >= 200 &&
                            response.getStatusLine().getStatusCode() <= 299) {
                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");

                        if (fromCache) {
                            // Removes the event from the cache
                            eventCache.remove(event);
                            cacheLocked = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: "
                                + response.getStatusLine().getStatusCode() + " " +
                                response.getStatusLine().getReasonPhrase());
                        handleHttpResponse(response);
                        // A failed cached event stays in the cache. A failed new event is cached
                        // without starting cache processing.
                        if (fromCache) {
                            cacheLocked = false;
                        } else {
                            storeEvent(event, false);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions, including a missing postData, are handled like a failed response.
                if (fromCache) {
                    cacheLocked = false;
                } else {
                    storeEvent(event, false);
                }
                DralatecUtils.LogError(TAG, "Unable to send Highway event: " + e.toString());
            }
        }

    }

    /**
     * Interface definition for a callback to be invoked when a response
     * to a meta-data request is received.
     */
    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }

}
