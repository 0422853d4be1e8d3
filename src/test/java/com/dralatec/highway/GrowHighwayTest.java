/*
 * Tests GrowHighway end to end against the in-process server. One test covers initialize storing
 * the keys, start connecting and sending hw_init, and a device uid that survives a restart. Others
 * cover events cached in shared preferences while offline and flushed in order, a social uid after
 * login, and meta-data sent only once connected. Further tests cover a 401 that deactivates all
 * components until the next start, and app-lifecycle and network events driving connects,
 * stop-duration and pings. The last two check retries after failed or unanswered connects. Helpers
 * count log lines and inspect the preferences cache and waiting executor threads.
 */
package com.dralatec.highway;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.StandInServerTestCase;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.squareup.otto.Subscribe;

import highwayserver.HighwayServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GrowHighwayTest extends StandInServerTestCase {

    private GrowHighway highway;

    @Before
    public void getHighway() {
        highway = GrowHighway.getInstance();
    }

    @Subscribe
    public void on(HighwayUidChangedEvent event) {
        events.add(event);
    }

    private int count(String path, int status) {
        // A limit of -1 keeps trailing empty pieces, so matches are pieces minus one; a log with
        // two matching lines splits into three pieces.
        return serverLog().split("POST " + path + " -> " + status + " ", -1).length - 1;
    }

    private List<String> names() {
        try {
            return eventNames();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static long cached() {
        return DralatecApp.getAppContext().getSharedPreferences("HWEvents", Context.MODE_PRIVATE)
                .getAll().keySet().stream().filter(key -> key.startsWith("event.")).count();
    }

    /**
     * Counts threads whose stack shows them in a scheduled executor's work queue, used below to
     * see that these threads don't pile up.
     */
    private static long pingThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    private void start() throws InterruptedException {
        highway.start();
        // connected is set from a background thread, so the test polls it instead of checking
        // once.
        await("connected", () -> highway.connected);
    }

    @Test
    public void initializeSendsHwInitAndStartConnectsKeepingTheUidAcrossRestarts() throws Exception {
        highway.initialize(GAME_KEY, "env");
        assertEquals(GAME_KEY, HighwayConfig.getInstance().getGameKey());
        assertEquals("env", HighwayConfig.getInstance().getEnvironmentKey());
        assertEquals(GAME_KEY, DralatecApp.getAppContext()
                .getSharedPreferences("store.verification.prefs", Context.MODE_PRIVATE).getString("gameKey", null));

        start();
        // hw_init is the only fastlane event, the cache is empty, and at least one ping has
        // arrived.
        await("hw_init sent and a ping", () -> names().size() == 1 && highway.eventCache.isEmpty()
                && count("/highway/imalive", 200) >= 1);
        String uid = highway.getDralatecUID();
        assertTrue(uid.startsWith("device-"));
        assertEquals(UIDType.DEVICE, highway.getUIDType());
        // Exactly one uid-changed event, for the first device uid.
        assertEquals(1, events.size());
        assertEquals(4, highway.getHighwayComponents().size());
        for (HighwayComponent component : highway.getHighwayComponents()) {
            assertTrue(component.isActive());
            assertEquals(asList("device_info"), component.neededData);
        }
        JSONObject hwInit = requests("/highway/fastlane", 200).get(0);
        assertEquals(uid, hwInit.getString("uid"));
        JSONObject extra = hwInit.getJSONObject("extra");
        assertEquals(GrowHighway.VERSION, extra.getString("hv"));
        // Each of the four components is flagged true in hw_init's extra.
        for (String component : new String[]{"core", "store", "profile", "sync"}) {
            assertTrue(extra.getBoolean(component));
        }
        assertEquals(DralatecApp.getAppContext().getPackageName(), extra.getString("pn"));
        assertEquals(23, extra.getInt("vc"));
        assertEquals("0.8.1", extra.getString("vn"));
        assertEquals("Hungry Ocean", extra.getString("dn"));

        // Simulates an app restart: pings stop, the old instance leaves the bus and a new one is
        // built, which already returns the stored uid before initialize.
        highway.stopImAliveNagger();
        BusProvider.getInstance().unregister(highway);
        field(GrowHighway.class, "instance").set(null, null);
        GrowHighway restarted = GrowHighway.getInstance();
        assertEquals(uid, restarted.getDralatecUID());
        restarted.initialize(GAME_KEY, "env");
        restarted.start();
        await("second hw_init", () -> names().size() == 2);
        assertEquals(uid, restarted.getDralatecUID());
        // Still one uid-changed event, so reloading the same uid does not post another.
        assertEquals(1, events.size());
    }

    @Test
    public void eventsCachedOfflineGoOutInOrderWithTheUidAndLoginGivesSocialUid() throws Exception {
        highway.initialize(GAME_KEY, "env");
        // Initialize without start leaves the Highway unconnected, so hw_init and the next two
        // events go to the cache one by one.
        JSONObject builtBeforeConnect = highway.buildPostData("early", new JSONObject());
        await("hw_init cached", () -> cached() == 1);
        highway.sendEvent("first", new JSONObject());
        await("first cached", () -> cached() == 2);
        highway.sendEvent("second", new JSONObject());
        await("second cached", () -> cached() == 3);
        assertEquals(0, count("/highway/fastlane", 200));

        start();
        // On connect, the three cached events go out in the order they were cached and the cache
        // empties.
        await("cache flushed", () -> names().size() == 3 && cached() == 0);
        // The body built before connecting is sent now, after the flushed events.
        highway.processEvent(builtBeforeConnect, false);
        await("early sent", () -> names().size() == 4);
        assertEquals(asList("hw_init", "first", "second", "early"), names());
        String deviceUid = highway.getDralatecUID();
        for (JSONObject body : requests("/highway/fastlane", 200)) {
            assertEquals(deviceUid, body.getString("uid"));
        }

        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "alice");
        await("social uid", () -> highway.getUIDType() == UIDType.SOCIAL);
        assertTrue(highway.isSocialConnect());
        assertNotEquals(deviceUid, highway.getDralatecUID());
        // A null extra is sent as an empty JSON object.
        highway.sendEvent("no_extra", null);
        await("no_extra sent", () -> names().size() == 6);
        // Login sent pr_login_finished between early and no_extra.
        assertEquals(asList("hw_init", "first", "second", "early", "pr_login_finished", "no_extra"), names());
        assertEquals(0, requests("/highway/fastlane", 200).get(5).getJSONObject("extra").length());
    }

    @Test
    public void metaDataIsSentOnlyWhenConnectedAndA401ShutsDownUntilStart() throws Exception {
        List<String> results = new CopyOnWriteArrayList<String>();
        GrowHighway.ResultCallback callback = new GrowHighway.ResultCallback() {
            public void onSuccess() {
                results.add("success");
            }

            public void onFailure() {
                results.add("failure");
            }
        };
        JSONObject meta = new JSONObject().put("level", 3);
        highway.initialize(GAME_KEY, "env");
        // Sent before start, this call makes no request and calls neither callback method, as the
        // results below show.
        highway.sendMetaData(meta, callback);
        start();
        highway.sendMetaData(meta, callback);
        drainTasks();
        assertEquals(asList("success"), results);
        assertEquals(1, requests("/highway/metadata", 200).size());
        assertEquals(3, requests("/highway/metadata", 200).get(0).getJSONObject("extra").getInt("level"));

        // A wrong key makes the server answer 401, which deactivates every component.
        HighwayConfig.getInstance().initialize("wrong-key", "env");
        highway.sendMetaData(meta, callback);
        drainTasks();
        assertEquals(asList("success", "failure"), results);
        for (HighwayComponent component : highway.getHighwayComponents()) {
            assertFalse(component.isActive());
        }
        // While shut down, coming to the foreground sends no connect with the wrong key.
        BusProvider.getInstance().post(new AppToForegroundEvent());
        drainTasks();
        assertEquals(0, count("/highway/connect", 401));

        HighwayConfig.getInstance().initialize(GAME_KEY, "env");
        // An explicit start with the right key reconnects and reactivates the components.
        highway.start();
        await("connected again", () -> count("/highway/connect", 200) == 2);
        assertTrue(highway.getHighwayComponents().iterator().next().isActive());
    }

    @Test
    public void appLifeAndNetworkChangesDriveConnectStopDurationAndPings() throws Exception {
        highway.initialize(GAME_KEY, "env");
        // A started activity keeps the app in the foreground, which the lifecycle steps below rely
        // on.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        try {
            start();
            await("hw_init sent and a ping", () -> names().size() == 1 && highway.eventCache.isEmpty()
                    && count("/highway/imalive", 200) == 1);

            // Going offline makes the next event cached; coming back online reconnects, flushes it
            // and pings again.
            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
            highway.sendEvent("offline", new JSONObject());
            await("offline cached", () -> cached() == 1);
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
            await("offline sent", () -> names().contains("offline") && count("/highway/imalive", 200) == 2);
            long lastPing = System.currentTimeMillis();
            assertEquals(2, count("/highway/connect", 200));

            // Stopping the only activity sends the app to the background and sends stop-duration.
            // While backgrounded, network events do not reconnect and pings stop.
            activity.stop();
            await("stop-duration", () -> !highway.stopDurationPending);
            assertEquals(highway.getDralatecUID(), requests("/highway/stop-duration", 200).get(0).getString("uid"));
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
            drainTasks();
            assertEquals(2, count("/highway/connect", 200));
            // Waits until 5.5 seconds after the last ping, so any ping still scheduled in that
            // time would raise the count.
            Thread.sleep(Math.max(0, lastPing + 5500 - System.currentTimeMillis()));
            assertEquals(2, count("/highway/imalive", 200));

            // Back in the foreground, a connect and a ping follow.
            activity.start();
            await("reconnected in foreground", () -> count("/highway/connect", 200) == 3
                    && count("/highway/imalive", 200) == 3);

            long pingThreads = pingThreads();
            // Ten background and foreground cycles, connects 4 through 13, must each reconnect and
            // ping again.
            for (int connects = 4; connects < 14; connects++) {
                int pings = count("/highway/imalive", 200);
                int expected = connects;
                BusProvider.getInstance().post(new AppToBackgroundEvent());
                BusProvider.getInstance().post(new AppToForegroundEvent());
                await("pinging again", () -> count("/highway/connect", 200) == expected
                        && count("/highway/imalive", 200) > pings);
            }
            // Fewer than 5 extra waiting executor threads after ten cycles shows the schedulers
            // are not piling up.
            assertTrue(pingThreads() - pingThreads < 5);
        } finally {
            // Resets the static started-activity count so ForegroundService starts from zero in
            // the next test.
            field(DralatecApp.ForegroundService.class, "startedActivities").setInt(null, 0);
        }
    }

    @Test
    public void failedConnectIsRetriedOnceTwoSecondsLater() throws Exception {
        Bundle metaData = shadowOf(DralatecApp.getAppContext().getPackageManager())
                .getInternalMutablePackageInfo(DralatecApp.getAppContext().getPackageName())
                .applicationInfo.metaData;
        // Appending /moved makes every Highway path answer 404 on the test server.
        metaData.putString("com.dralatec.highway.URL", metaData.getString("com.dralatec.highway.URL") + "/moved");
        highway.initialize(GAME_KEY, "env");
        highway.start();
        await("failed connect", () -> count("/moved/highway/connect", 404) == 1);
        long failed = System.currentTimeMillis();
        await("retry", () -> count("/moved/highway/connect", 404) == 2);
        long delay = System.currentTimeMillis() - failed;
        // The retry must come about two seconds after the failure: at least 1900 ms to allow timer
        // slack, and under 5000 ms.
        assertTrue("retried after " + delay + " ms", delay >= 1900 && delay < 5000);
    }

    @Test
    public void connectThatGotNoAnswerIsRetriedUntilTheServerAnswers() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // connects get no answer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        shadowOf(DralatecApp.getAppContext().getPackageManager())
                .getInternalMutablePackageInfo(DralatecApp.getAppContext().getPackageName())
                .applicationInfo.metaData.putString("com.dralatec.highway.URL", "http://localhost:" + port);
        highway.initialize(GAME_KEY, "env");
        highway.start();
        drainTasks();
        // No answer means still unconnected after the queued tasks have run.
        assertFalse(highway.connected);

        // A server started later on that port must be reached by the retries without another start
        // call.
        HighwayServer late = new HighwayServer(GAME_KEY, port, packagesFolder, new PrintStream(OutputStream.nullOutputStream()));
        try {
            await("connected", () -> highway.connected);
            assertEquals(UIDType.DEVICE, highway.getUIDType());
        } finally {
            late.stop();
        }
    }
}
