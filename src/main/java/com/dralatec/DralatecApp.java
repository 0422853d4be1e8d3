package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;

/**
 * The game's application. It keeps the application context for the services and tells, through
 * ForegroundService, whether the game is in the foreground.
 */
public class DralatecApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        registerActivityLifecycleCallbacks(new ForegroundService());
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Counts the started activities. The first one to start brings the app to the foreground and
     * the last one to stop sends it to the background; before any activity starts the app counts
     * as background.
     */
    public static class ForegroundService implements ActivityLifecycleCallbacks {

        private static int startedActivities = 0;

        public static synchronized boolean isBackground() {
            return startedActivities == 0;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (ForegroundService.class) {
                if (++startedActivities != 1) {
                    return;
                }
            }
            DralatecUtils.LogDebug("DRALATEC ForegroundService", "App went to foreground");
            BusProvider.getInstance().post(new AppToForegroundEvent());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (ForegroundService.class) {
                if (startedActivities == 0 || --startedActivities != 0) {
                    return;
                }
            }
            DralatecUtils.LogDebug("DRALATEC ForegroundService", "App went to background");
            BusProvider.getInstance().post(new AppToBackgroundEvent());
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
