/*
 * Robolectric tests of the application class. They check that the manifest starts DralatecApp with
 * the expected package, and that ForegroundService counts started activities. Only the first start
 * posts AppToForegroundEvent, and only the last stop posts AppToBackgroundEvent. The test
 * registers itself on the bus to record those events in order.
 */
package com.dralatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.lantaria.big.fish.eat.small.hungryocean.BuildConfig;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DralatecAppTest {

    private final List<Object> events = new ArrayList<Object>();

    @Subscribe
    public void onForeground(AppToForegroundEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onBackground(AppToBackgroundEvent event) {
        events.add(event);
    }

    @Test
    public void theGameAppStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DralatecApp);
        assertEquals(BuildConfig.APPLICATION_ID, DralatecApp.getAppContext().getPackageName());
    }

    @Test
    public void firstStartedActivityBringsForegroundAndLastStoppedOneBackground() {
        // Registering first lets the two @Subscribe methods record what the activity lifecycle
        // posts. The finally block unregisters, so later tests don't feed this list.
        BusProvider.getInstance().register(this);
        try {
            assertTrue(DralatecApp.ForegroundService.isBackground());
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
            assertFalse(DralatecApp.ForegroundService.isBackground());
            // With one activity still started, stopping the other keeps the app in the foreground.
            first.stop();
            assertFalse(DralatecApp.ForegroundService.isBackground());
            second.stop();
            assertTrue(DralatecApp.ForegroundService.isBackground());
            // Two starts and two stops yield just two events, because the second start and the
            // first stop change nothing visible.
            assertEquals(2, events.size());
            assertTrue(events.get(0) instanceof AppToForegroundEvent);
            assertTrue(events.get(1) instanceof AppToBackgroundEvent);
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }
}
