/*
 * Tests GrowDLC against the in-process server, whose packages folder holds the files it offers for
 * each package. One test covers initialize reporting on previously synced packages and removing
 * those the server no longer has. Another covers a sync that downloads files and records the
 * package, then a resync that removes a dropped file. A third covers a refused sync that shuts DLC
 * down. Each test records DLC bus events through its @Subscribe methods and checks the SDK's
 * analytics events through the fastlane log.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.DralatecApp;
import com.dralatec.StandInServerTestCase;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.GrowDLCInitializedEvent;
import com.dralatec.highway.GrowHighway;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GrowDLCTest extends StandInServerTestCase {

    @Subscribe public void on(GrowDLCInitializedEvent e) { events.add(e); }
    @Subscribe public void on(DLCPackageSyncStartedEvent e) { events.add(e); }
    @Subscribe public void on(DLCPackageSyncFinishedEvent e) { events.add(e); }
    @Subscribe public void on(DLCPackageSyncFailedEvent e) { events.add(e); }
    @Subscribe public void on(DLCPackagesStatusUpdateEvent e) { events.add(e); }

    private static File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File filesDir() {
        return DralatecApp.getAppContext().getFilesDir();
    }

    @Test
    public void initializeNotifiesAndChecksSyncedPackagesDeletingThoseTheServerDropped() throws Exception {
        GrowHighway.getInstance().initialize(GAME_KEY, "test");
        GrowHighway.getInstance().start();
        // Pretends two packages were synced before: "kept" still exists on the server, while
        // "gone" exists only on the device.
        KeyValueStorage.setValue("dlc_synced_packages", "kept,gone");
        write(packagesFolder, "kept/a.txt", "A");
        write(filesDir(), "dralatec/dlc/gone/x.txt", "X");
        GrowDLC dlc = GrowDLC.getInstance();

        dlc.initialize();

        assertEquals(1, of(GrowDLCInitializedEvent.class).size());
        await("status update", () -> !of(DLCPackagesStatusUpdateEvent.class).isEmpty());
        DLCPackagesStatusUpdateEvent status = of(DLCPackagesStatusUpdateEvent.class).get(0);
        assertTrue(status.UpdatesAvailable);
        assertEquals(Arrays.asList("kept"), status.UpdatedPackages);
        assertEquals(Arrays.asList("gone"), status.DeletedPackages);
        // The dropped package's folder is deleted, and the synced list keeps only the package the
        // server still has.
        assertFalse(new File(filesDir(), "dralatec/dlc/gone").exists());
        assertTrue(dlc.getListOfFiles("gone").isEmpty());
        assertEquals("kept", KeyValueStorage.getValue("dlc_synced_packages"));
        await("dlc_init on the server", () -> names().contains("dlc_init"));
    }

    @Test
    public void syncDownloadsThePackageAndASecondSyncDeletesTheFileItDropped() throws Exception {
        GrowHighway.getInstance().initialize(GAME_KEY, "test");
        GrowHighway.getInstance().start();
        write(packagesFolder, "pkg/a.txt", "A");
        File dropped = write(packagesFolder, "pkg/sub/b.txt", "B");
        GrowDLC dlc = GrowDLC.getInstance();
        // Refused because DLC has not been initialized yet.
        assertFalse(dlc.startSync("pkg"));
        dlc.initialize();
        // An empty package id is refused even after initialize.
        assertFalse(dlc.startSync(""));

        assertTrue(dlc.startSync("pkg"));
        // A second start while the first sync for the same package is running is refused.
        assertFalse(dlc.startSync("pkg"));
        assertEquals("pkg", of(DLCPackageSyncStartedEvent.class).get(0).PackageId);

        await("sync finished", () -> of(DLCPackageSyncFinishedEvent.class).size() == 1);
        assertEquals("pkg", of(DLCPackageSyncFinishedEvent.class).get(0).PackageId);
        String a = dlc.getPathToFile("pkg", "a.txt");
        String b = dlc.getPathToFile("pkg", "sub/b.txt");
        assertEquals(new HashSet<String>(Arrays.asList(a, b)), new HashSet<String>(dlc.getListOfFiles("pkg")));
        assertEquals("B", new String(Files.readAllBytes(new File(b).toPath()), StandardCharsets.UTF_8));
        // No dralatec_sync folder is left in the files dir once the sync has finished.
        assertFalse(new File(filesDir(), "dralatec_sync").exists());
        assertEquals("pkg", KeyValueStorage.getValue("dlc_synced_packages"));
        // The stored last-update value equals b.txt's modification time on the server side, as a
        // decimal string of milliseconds.
        assertEquals("" + dropped.lastModified(), KeyValueStorage.getValue(PackageKeys.lastUpdateKey("pkg")));

        dlc.checkPackageStatus("pkg");
        await("status update", () -> of(DLCPackagesStatusUpdateEvent.class).size() == 2);
        // With nothing changed since the sync, the status check reports no updates.
        assertFalse(of(DLCPackagesStatusUpdateEvent.class).get(1).UpdatesAvailable);

        // Deleting b.txt on the server makes the second sync remove the local copy, leaving only
        // a.txt.
        assertTrue(dropped.delete());
        assertTrue(dlc.startSync("pkg"));
        await("second sync finished", () -> of(DLCPackageSyncFinishedEvent.class).size() == 2);
        assertEquals(Collections.singletonList(a), dlc.getListOfFiles("pkg"));
        assertTrue(of(DLCPackageSyncFailedEvent.class).isEmpty());
        await("sync events on the server", () -> Collections.frequency(names(), "dlc_sync_started") == 2
                && Collections.frequency(names(), "dlc_sync_finished") == 2);
        // Fastlane bodies and event names share one order, so the name's index picks the
        // dlc_sync_finished request body.
        JSONObject finished = requests("/highway/fastlane", 200).get(names().indexOf("dlc_sync_finished"));
        assertEquals("pkg", finished.getJSONObject("extra").getString("packageId"));
    }

    @Test
    public void forbiddenSyncFailsAndShutsDLCDown() throws Exception {
        // A key the server does not know, so the files request is answered 403.
        GrowHighway.getInstance().initialize("another-game-key", "test");
        write(packagesFolder, "pkg/a.txt", "A");
        GrowDLC dlc = GrowDLC.getInstance();
        dlc.initialize();

        assertTrue(dlc.startSync("pkg"));
        drainTasks();

        assertEquals(1, requests("/services/dlc/files", 403).size());
        DLCPackageSyncFailedEvent failed = of(DLCPackageSyncFailedEvent.class).get(0);
        assertEquals("pkg", failed.PackageId);
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, failed.ErrorCode);
        // After the 403, DLC is shut down: further syncs are refused and no files were stored.
        assertFalse(dlc.startSync("pkg"));
        assertTrue(dlc.getListOfFiles("pkg").isEmpty());
    }

    /**
     * Wraps the checked exception so the helper fits inside BooleanSupplier lambdas.
     */
    private List<String> names() {
        try {
            return eventNames();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
