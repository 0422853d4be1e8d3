/*
 * Base class for Robolectric tests that run the SDK against an in-process HighwayServer. Before
 * each test it clears the services' singleton fields, registers the test on the bus and starts a
 * server with a temp packages folder and a captured log. It then points the manifest's Highway URL
 * meta-data at that server. After each test it drains queued tasks, stops pinging and reconnects,
 * stops the server, then unregisters and resets everything, in that order. Helpers let subclasses
 * wait on conditions, filter recorded events by type and read request bodies back from the server
 * log.
 */
package com.dralatec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;

import com.dralatec.dlc.GrowDLC;
import com.dralatec.gifting.GrowGifting;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.profile.DralatecProfile;

import highwayserver.HighwayServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against an in-process server stand-in that the manifest's Highway URL points at,
 * with the services' singletons made anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInServerTestCase {
    /**
     * The key the server is started with; tests that initialize with another key are refused by
     * it.
     */
    protected static final String GAME_KEY = "test-game-key";

    protected HighwayServer server;
    protected File packagesFolder;
    /** What the subclass's @Subscribe methods record. */
    protected final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Every request the server logs lands in this buffer, which serverLog() and requests() parse.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Resetting first makes getInstance() build fresh objects even if an earlier test's
        // cleanup did not complete.
        resetSingletons();
        BusProvider.getInstance().register(this);
        packagesFolder = Files.createTempDirectory("packages").toFile();
        server = new HighwayServer(GAME_KEY, 0, packagesFolder, new PrintStream(serverLog, true));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow package info is changed so the SDK reads this server's URL from the
        // manifest meta-data; the actual port comes from getPort().
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.dralatec.highway.URL", "http://localhost:" + server.getPort());
    }

    @After
    public void stopServerAndServices() throws Exception {
        // Queued tasks finish first, then pinging and any pending reconnect stop, so nothing new
        // is scheduled against a server that is about to stop.
        drainTasks();
        GrowHighway highway = GrowHighway.getInstance();
        highway.stopImAliveNagger();
        invoke(highway, "cancelReconnect");
        server.stop();
        // Draining and cancelling a second time catches work that tasks scheduled after the first
        // cancel.
        drainTasks();
        invoke(highway, "cancelReconnect");
        unregister(this);
        unregister(highway);
        unregister(GrowGifting.getInstance());
        Object helper = field(GrowGifting.class, "dependencies").get(GrowGifting.getInstance());
        if (helper != null) {
            unregister(helper);
        }
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[]{GrowHighway.class, HighwayConfig.class, GrowDLC.class,
                GrowGifting.class, DralatecProfile.class}) {
            // The first null is ignored because the field is static; the second clears it for the
            // next getInstance().
            field(singleton, "instance").set(null, null);
        }
    }

    /** Waits until every task queued on AsyncTask's serial executor has run. */
    protected static void drainTasks() throws InterruptedException {
        // The serial executor runs tasks one by one in order, so this latch task runs only after
        // all tasks queued before it. The wait gives up silently after 10 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    protected <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and fails the test once 10 seconds have passed without the condition
        // becoming true.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** @return the lines the server logged, one for each request it took */
    protected String serverLog() {
        return serverLog.toString();
    }

    /** @return the bodies of the requests to the path that the server answered with the status */
    protected List<JSONObject> requests(String path, int status) throws Exception {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        // Matches lines like "POST /highway/metadata -> 200 {...}", whose remainder after the
        // prefix is parsed as the request body.
        String prefix = "POST " + path + " -> " + status + " ";
        for (String line : serverLog().split("\n")) {
            if (line.startsWith(prefix)) {
                bodies.add(new JSONObject(line.substring(prefix.length())));
            }
        }
        return bodies;
    }

    /** @return the names of the events the server took on fastlane, in order */
    protected List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<String>();
        for (JSONObject body : requests("/highway/fastlane", 200)) {
            names.add(body.getString("name"));
        }
        return names;
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Only finds a no-argument method declared on the target's own class, not one inherited from a
     * superclass.
     */
    protected static Object invoke(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static void unregister(Object subscriber) {
        try {
            BusProvider.getInstance().unregister(subscriber);
        } catch (IllegalArgumentException notRegistered) {
            // It was never registered, or was unregistered on shutdown.
        }
    }
}
