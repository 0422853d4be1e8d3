/*
 * Keeps downloadable content packages in step with the server through one shared instance, which
 * must be initialized before syncs or update checks are accepted. A sync sends the package's local
 * file list and last update time to the server. It downloads the listed files in parallel into a
 * staging folder, applies the listed deletions, then copies the staging tree into the live folder.
 * Two CyclicBarriers act as joins: one for the download threads and one for the update-check
 * threads, and each barrier's action reports the combined result on the event bus. The state
 * shared across threads is syncInProgress, currentPackageId and disabled, plus the comma-joined
 * list of synced package IDs kept in KeyValueStorage.
 */
package com.dralatec.dlc;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.GrowDLCInitializedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayDependencies;
import com.dralatec.highway.network.HttpHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowDLC {

    private static final String TAG         = "DRALATEC GrowDLC";
    /**
     * Root of the live content tree. Each server localUrl has its first occurrence of this text
     * replaced with TEMP_PATH, so downloads land in the staging tree instead.
     */
    private static final String PREFIX_PATH = "dralatec";
    /**
     * Staging folder for downloads. It is emptied at the start of every sync and again when the
     * download barrier finishes, whether the sync succeeded or not.
     */
    private static final String TEMP_PATH   = "dralatec_sync";

    /**
     * Created lazily by getInstance; every public entry point works on this single object.
     */
    private static GrowDLC instance = null;

    /**
     * Volatile because it is cleared on callback, downloader and barrier threads, while startSync
     * reads it under the instance lock.
     */
    private volatile boolean syncInProgress = false;
    /**
     * Set once by initialize and never cleared, so a second initialize is refused.
     */
    private boolean initialized    = false;
    /**
     * Set only by shutDown, after a 403 from the server; nothing here clears it, so DLC stays off
     * for the life of the instance.
     */
    private boolean disabled       = false;

    /**
     * Package of the sync started last. Request bodies, events, the stored last-update key and the
     * synced list all read it. It keeps its value after the sync ends.
     */
    private String currentPackageId = null;

    public static GrowDLC getInstance() {
        if (instance == null) {
            instance = new GrowDLC();
        }

        return instance;
    }

    /**
     * Downloaded packages are kept under the `dralatec/dlc/` folder.
     *
     * This method prepends that prefix to the partial path provided as argument.
     * @param path Partial path (like a package ID)
     * @return Full path to DLC file
     */
    private String toDlcPath(String path) {
        // For example, toDlcPath("maps") gives "dralatec/dlc/maps".
        return PREFIX_PATH + "/dlc/" + path;
    }

    /**
     * Resolves a path relative to the app's files folder and makes sure
     * it points inside the sync temp folder.
     *
     * @param appDir The app's files folder
     * @param relativePath Path relative to the app's files folder
     * @return The file for the given path
     * @throws IOException if the path points outside of the sync temp folder
     */
    private File resolveInSyncFolder(File appDir, String relativePath) throws IOException {
        // Canonicalizing the base resolves ".." segments and symbolic links, so the prefix test
        // below compares real locations.
        File base = new File(appDir, TEMP_PATH).getCanonicalFile();
        File file = new File(appDir, relativePath);
        // The trailing separator rejects siblings such as "dralatec_sync2/x" and the base folder
        // itself. A path like "dralatec_sync/../dralatec/x" canonicalizes outside the base and
        // throws.
        if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Local path is outside of the sync folder: " + relativePath);
        }
        return file;
    }

    /**
     * This method will try to sync the DLC for the package passed in.
     * This method will do nothing if DLC is not initialized, is disabled or
     * another sync is already in progress.
     *
     * This method starts an asynchronous process of downloading.
     *
     * @param packageId The ID of the package you want to sync
     *
     * @return true if the sync has been started, or false if no.
     */
    public synchronized boolean startSync(String packageId) {

        // Null or empty IDs are rejected before any state changes.
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }

        // Both checks log an error as a side effect when they refuse the call.
        if (!isInitialized() || isDisabled()) {
            return false;
        }

        if (syncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        // The flag is set while the lock is held, so later calls are refused until a failure or
        // finish path clears it again.
        syncInProgress = true;
        currentPackageId = packageId;

        // we need to clean up the sync temp folder in case it has something left from before
        if (!DLCUtils.deleteRecursively(TEMP_PATH)) {
            syncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");
        // The started event is posted before the request is sent, so it comes before any failed or
        // finished event for this sync.
        postSyncStarted();

        // sync will be started once we obtain the info about the package, from the server
        HighwayDependencies.sendRequest("dlc/files", new FilesRequestHandler());

        return true;
    }

    /**
     * Checks the given package for updates and if there are updates available
     * it will fire an broadcast event to notify user.
     *
     * @param packageId The ID of the package.
     */
    public synchronized void checkPackageStatus(String packageId) {

        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        if (!isInitialized() || isDisabled()) {
            return;
        }

        // A one-element array reuses the barrier path; with one party, the status update runs as
        // soon as that single checker finishes.
        startChangeCheckers(new String[]{packageId});
    }

    /**
     * Obtains the list of synced packages (packages downloaded before)
     * and checks for updates to them. If there are updates, it will
     * broadcast that info.
     */
    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized() || isDisabled()) {
            return;
        }

        // Null means nothing is stored yet.
        String[] syncedPackages = getSyncedPackages();
        if (syncedPackages == null) {
            // With no synced packages, a "nothing available" status is posted with null lists.
            postStatusUpdate(false, null, null);
            return;
        }

        DralatecUtils.LogDebug(TAG, "Starting update check for packages: "
                + TextUtils.join(", ", syncedPackages));

        // Each stored ID gets its own checker thread, joined by one barrier.
        startChangeCheckers(syncedPackages);
    }

    /**
     * Returns an extensive list of files, with absolute paths, for the given package.
     *
     * @param packageId The ID of the package.
     * @return
     *      a list of absolute paths
     */
    public List<String> getListOfFiles(String packageId) {
        // Lists files under dralatec/dlc/<packageId>.
        return DLCUtils.listAbsolutePaths(toDlcPath(packageId));
    }

    /**
     * Obtain the absolute path of a file when provided the package
     * ID and the partial path of the file inside the package.
     *
     * @param packageId
     *          Package ID the file is part of.
     *
     * @param path
     *          The path to the file (relative to the package)
     *
     * @return
     *          the absolute path to the file.
     */
    public String getPathToFile(String packageId, String path) {
        // Resolves the path inside dralatec/dlc/<packageId>.
        return DLCUtils.getFilePath(toDlcPath(packageId), path);
    }

    /**
     * Initializes the DLC System.
     * This method must be used before any of the other available
     * DLC methods.
     *
     * This method will also start an asynchronous check for updates
     * that may be downloaded for previously downloaded packages.
     */
    public synchronized void initialize() {
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        if (isDisabled()) {
            return;
        }

        // Set before the check below, because checkSyncedPackagesStatus refuses to run while
        // uninitialized. It can be called here because Java monitors are reentrant.
        initialized = true;
        BusProvider.getInstance().post(new GrowDLCInitializedEvent());

        // Reports initialization through GrowHighway with an empty payload.
        GrowHighway.getInstance().sendEvent("dlc_init", new JSONObject());

        checkSyncedPackagesStatus();
    }

    /**
     * Every guard call logs an error while DLC is disabled, so each refused operation leaves a log
     * line.
     */
    private synchronized boolean isDisabled() {
        if (disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
        }

        return disabled;
    }

    private synchronized boolean isInitialized() {
        if (!initialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
        }

        return initialized;
    }

    /**
     * Only raises the flag. It neither clears syncInProgress nor stops threads already running, so
     * in-flight downloads and checks run to completion.
     */
    private void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");

        disabled = true;
    }

    /**
     * The flag is cleared before the failure event is posted, so a listener that reacts by calling
     * startSync is not refused by a stale flag.
     */
    private void failSync(DLCSyncErrorCodes errorCode, String errorMessage) {
        syncInProgress = false;
        postSyncFailed(errorCode, errorMessage);
    }

    private String[] getSyncedPackages() {
        // Stored as comma-joined IDs; for example "a,b" gives ["a", "b"].
        String syncedPackagesJson = KeyValueStorage.getValue("dlc_synced_packages");
        if (TextUtils.isEmpty(syncedPackagesJson)) {
            return null;
        }

        return syncedPackagesJson.split(",");
    }

    /**
     * Merges changes into the stored list while keeping its order: stored entries that are not
     * removed are kept, then added IDs not yet present are appended. For example, stored "a,b,c"
     * with removed [b] and added [d, a] becomes "a,c,d". Null arguments mean nothing to add or
     * remove.
     */
    private void updateSyncedPackages(List<String> packagesAdded, List<String> packagesRemoved) {
        String[] syncedPackages = getSyncedPackages();
        List<String> updatedList = new ArrayList<String>();

        if (syncedPackages != null) {
            // keep the synced packages that are not being removed
            for (String syncedPackage : syncedPackages) {
                if (packagesRemoved == null || !packagesRemoved.contains(syncedPackage)) {
                    updatedList.add(syncedPackage);
                }
            }
        }

        if (packagesAdded != null) {
            // add any new packages to the list
            for (String newPackage : packagesAdded) {
                if (!updatedList.contains(newPackage)) {
                    updatedList.add(newPackage);
                }
            }
        }

        // An empty list is stored as "", which getSyncedPackages reads back as no packages.
        KeyValueStorage.setValue("dlc_synced_packages", TextUtils.join(",", updatedList));
    }

    /**
     * Deleted packages are dropped from the stored list before the event is posted. Updated
     * packages are only reported; they are already in the list.
     */
    private synchronized void postStatusUpdate(boolean isAvailable, List<String> newPackages, List<String> deletedPackages) {
        updateSyncedPackages(null, deletedPackages);
        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(
                isAvailable,
                newPackages,
                deletedPackages
        ));
    }

    private void checkForbidden(HttpResponse response) {
        // A missing response maps to -1, so only an actual 403 shuts DLC down.
        int responseCode = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (responseCode == 403) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");

            shutDown();
        }
    }

    /**
     * One AfterPackagesChecked collects results from every checker in this run, and the barrier
     * runs it once after every checker has reached await.
     */
    private void startChangeCheckers(String[] packageIds) {
        AfterPackagesChecked afterPackagesChecked = new AfterPackagesChecked();
        // The party count equals the number of packages, so the action waits for every checker
        // thread, and it runs on whichever thread arrives last.
        CyclicBarrier barrier = new CyclicBarrier(packageIds.length, afterPackagesChecked);

        // start sync of each
        for (int i = 0; i < packageIds.length; i++) {
            String packageId = packageIds[i];

            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + packageId);
            // Threads are named "ChangesChecker 0", "ChangesChecker 1", and so on, in array order.
            Thread changesThread = new Thread(
                    new AsyncChangesChecker(barrier, packageId, afterPackagesChecked),
                    "ChangesChecker " + i);
            changesThread.start();
        }
    }

    private void postSyncStarted() {
        DLCPackageSyncStartedEvent syncStartedEvent = new DLCPackageSyncStartedEvent(currentPackageId);

        BusProvider.getInstance().post(syncStartedEvent);
        sendPackageEvent(syncStartedEvent, "dlc_sync_started", null);
    }

    private void postSyncFailed(DLCSyncErrorCodes errorCode, String errorMessage) {
        DLCPackageSyncFailedEvent syncFailedEvent = new DLCPackageSyncFailedEvent(
                currentPackageId, errorCode, errorMessage);

        DralatecUtils.LogError(TAG, errorMessage);
        BusProvider.getInstance().post(syncFailedEvent);

        // If the error code can't be added, the event is still sent, with only the package ID.
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: dlc_sync_failed");
        }

        sendPackageEvent(syncFailedEvent, "dlc_sync_failed", extraJson);
    }

    /**
     * Adds the event's package ID to the payload and sends it through GrowHighway. If adding the
     * ID fails, the event is logged and not sent at all.
     */
    private void sendPackageEvent(BaseDLCPackageSyncEvent event, String eventName,
                                  JSONObject extra) {
        if (extra == null) {
            extra = new JSONObject();
        }

        try {
            extra.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        GrowHighway.getInstance().sendEvent(eventName, extra);
    }

    /**
     * A missing key counts as zero entries. For example, {"download": [], "delete": ["x"]} gives
     * true. A key present with a non-array value throws JSONException to the caller.
     */
    private boolean hasPendingChanges(JSONObject packageFiles) throws JSONException {
        int downloadCount = packageFiles.has("download")
                ? packageFiles.getJSONArray("download").length()
                : 0;
        int deleteCount = packageFiles.has("delete")
                ? packageFiles.getJSONArray("delete").length()
                : 0;

        return downloadCount > 0 || deleteCount > 0;
    }

    /**
     * Asynchronous change checker
     */
    private class AsyncChangesChecker implements Runnable {

        /**
         * Shared with every other checker of the same run; its add methods are synchronized for
         * that reason.
         */
        private AfterPackagesChecked listener;
        private CyclicBarrier barrier;
        private String packageId;

        public AsyncChangesChecker(CyclicBarrier barrier,
                                   String packageId,
                                   AfterPackagesChecked listener) {
            this.barrier = barrier;
            this.listener = listener;
            this.packageId = packageId;
        }

        @Override
        public void run() {
            try {
                JSONObject bodyJson = HighwayDependencies.createRequestBody();
                // Returning here still runs the finally block, so the barrier gets this party and
                // the package counts as unchanged.
                if (bodyJson == null) {
                    return;
                }

                // The body carries the local file list and last update time, and the reply is
                // judged by hasPendingChanges.
                putPackageInfo(packageId, bodyJson);

                // A blocking POST on this worker thread, to the same endpoint the sync uses.
                HttpResponse response = HttpHelper.post(
                        bodyJson, HighwayConfig.getInstance().getFullServicesUrl("dlc/files"));

                // default values
                boolean hasChanges = false;
                boolean deletePackage = false;
                boolean stopForbidden = false;

                if (response != null) {
                    int responseCode = response.getStatusLine().getStatusCode();

                    if (responseCode == 200) {
                        // The whole body is read as a string and parsed; a parse error lands in
                        // the catch below.
                        final String responseBytes = EntityUtils.toString(response.getEntity());

                        DralatecUtils.LogDebug("DRALATEC AsyncChangesChecker", "Got a success response from server with data: "
                                + responseBytes);

                        JSONObject responseJson = new JSONObject(responseBytes);
                        hasChanges = hasPendingChanges(responseJson);

                    } else if (responseCode == 404) {
                        // package not found - it needs to be deleted
                        deletePackage = true;

                    } else if (responseCode == 403) {
                        DralatecUtils.LogError("DRALATEC AsyncChangesChecker", "This application is not allowed use DLC, DLC will shutdown!");

                        stopForbidden = true;
                    }
                }

                if (hasChanges) {
                    listener.addUpdated(packageId);

                } else if (deletePackage) {
                    // The local copy under dralatec/dlc/<id> is removed. The package is reported
                    // as deleted whatever deleteRecursively returns.
                    DLCUtils.deleteRecursively(toDlcPath(packageId));

                    listener.addDeleted(packageId);

                } else if (stopForbidden) {
                    // Cancelling makes the barrier action shut DLC down instead of posting status,
                    // so updates found by other checkers in the same run go unreported.
                    listener.cancel();
                }

            } catch (Exception e) {
                // Any failure, such as an IO or JSON error, is logged and the package counts as
                // unchanged.
                DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());

            } finally {
                try {
                    // Arriving in finally means every party reaches the barrier even after an
                    // error. If a waiting thread is interrupted, the barrier breaks: the others
                    // get BrokenBarrierException and the action does not run.
                    barrier.await();

                } catch (InterruptedException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());

                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError("DRALATEC AsyncChangesChecker", e.toString());
                }
            }
        }
    }

    /**
     * Callback handler for the barrier thread for pulling changes.
     * This class is used to keep track of which packages were updated
     * or deleted, and whether the check was refused by the server.
     */
    private class AfterPackagesChecked implements Runnable {

        /**
         * A list of packages that were updated.
         * This is used to keep what got updated so we can inform the user.
         */
        private List<String> updatedPackages = new ArrayList<String>();

        /**
         * A list of packages that were deleted.
         */
        private List<String> deletedPackages = new ArrayList<String>();

        /**
         * Indicates that the server refused access to DLC and
         * as such DLC should be shut down.
         */
        private boolean cancelled = false;

        /**
         * Only marks the run. The shutdown happens in run, after every checker has arrived.
         */
        public synchronized void cancel() {
            cancelled = true;
        }

        public synchronized void addUpdated(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked", "Package " + packageId + " has updates");

            updatedPackages.add(packageId);
        }

        public synchronized void addDeleted(String packageId) {
            DralatecUtils.LogDebug("DRALATEC AfterPackagesChecked", "Package " + packageId + " was deleted");

            deletedPackages.add(packageId);
        }

        /**
         * Not synchronized, but CyclicBarrier makes every write the checkers made before await
         * visible to this action.
         */
        @Override
        public void run() {
            // A refusal wins over any collected updates or deletions.
            if (cancelled) {
                GrowDLC.this.shutDown();
                return;
            }

            // isAvailable is true when at least one package has updates. For example, checking a
            // (with changes) and b (404) posts (true, [a], [b]), and b is removed from the stored
            // list.
            GrowDLC.this.postStatusUpdate(
                    !updatedPackages.isEmpty(), updatedPackages, deletedPackages);
        }
    }

    /**
     * Handles the server response listing the package files to download and delete.
     */
    private class FilesRequestHandler implements HighwayDependencies.RequestCallback {

        @Override
        public void onPrepareBody(JSONObject bodyJson) throws JSONException {
            // Reads the currentPackageId that startSync set before sending the request.
            putPackageInfo(currentPackageId, bodyJson);
        }

        @Override
        public void onFailure(String error, HttpResponse response) {
            // A missing response or a 200 is treated as a general error; any other status is a
            // server error that carries the code.
            if (response == null || response.getStatusLine().getStatusCode() == 200) {
                GrowDLC.this.failSync(DLCSyncErrorCodes.GENERAL_ERROR, error);

            } else {
                final int statusCode = response.getStatusLine().getStatusCode();
                String reason = "Got a server error or status code different than 200 or no response: " + statusCode;

                GrowDLC.this.failSync(DLCSyncErrorCodes.SERVER_ERROR, reason);

                // Runs after failSync, so on a 403 the failure event is posted before DLC is
                // disabled.
                checkForbidden(response);
            }
        }

        @Override
        public void onSuccess(JSONObject responseJson) {
            // True once download threads are running. From then on AfterDownloads owns deletion
            // and completion, and this handler must do neither.
            boolean syncStarted = false;
            try {
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success response from server with data: " + responseJson.toString());

                // Without a "download" key, the sync goes straight to deletion.
                if (responseJson.has("download")) {
                    JSONArray downloads = responseJson.getJSONArray("download");

                    // download files
                    try {
                        syncStarted = downloadAssets(responseJson, downloads);

                    } catch (Exception e) {
                        // Setup stopped before any thread started, so no deletions are applied.
                        // Partial staging folders are cleared by the next startSync.
                        GrowDLC.this.failSync(DLCSyncErrorCodes.DOWNLOAD_ERROR, "So... assets sync had an error. Stopping here.");
                        return;
                    }
                }

                // delete files
                if (!syncStarted) {
                    // With nothing to download, deletions apply directly to the live tree. The
                    // last update time is stored only if the response carries one.
                    if (deleteFiles(responseJson)) {
                        DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");

                        if (responseJson.has("lastUpdate")) {
                            long lastUpdate = responseJson.getLong("lastUpdate");
                            // Stored as a decimal string; putPackageInfo parses it back with
                            // Long.parseLong.
                            KeyValueStorage.setValue(PackageKeys.lastUpdateKey(
                                    currentPackageId), "" + lastUpdate);
                        }

                    } else {
                        // Keeping the old time means the next request reports the same lastUpdate
                        // to the server.
                        GrowDLC.this.failSync(DLCSyncErrorCodes.DELETE_ERROR, "Failed to sync delete. Leaving last update time as is.");
                        return;
                    }
                }
            } catch (Exception e) {
                // Catches, for example, a lastUpdate value that isn't a number.
                GrowDLC.this.failSync(DLCSyncErrorCodes.GENERAL_ERROR,
                        "General failure when syncing package. " + e.toString());
                return;
            }

            // Only the download-free path finishes here. The flag is cleared first, so listeners
            // of the finished event can start another sync.
            if (!syncStarted) {
                // no downloads! We're done.
                GrowDLC.this.syncInProgress = false;

                finishSync();
            }
        }

        /**
         * Called from here and from AfterDownloads on the last downloader thread. It adds the
         * package to the stored list (no duplicates), then posts the finished event and sends it
         * to GrowHighway.
         */
        private void finishSync() {
            // add to synced packages list
            List<String> newPackages = new ArrayList<String>();
            newPackages.add(currentPackageId);
            updateSyncedPackages(newPackages, null);

            // register done
            DLCPackageSyncFinishedEvent finishedEvent = new DLCPackageSyncFinishedEvent(currentPackageId);

            BusProvider.getInstance().post(finishedEvent);
            sendPackageEvent(finishedEvent, "dlc_sync_finished", null);
        }

        /**
         * Works in two phases. First every target file is created empty in the staging tree, so
         * any bad path fails before a thread starts. Then one thread per file is started behind a
         * barrier. It returns false for an empty list and rethrows any setup exception.
         */
        private boolean downloadAssets(JSONObject responseJson,
                                             JSONArray downloadableFiles) throws IOException, JSONException {
            try {
                if (downloadableFiles.length() > 0) {
                    // Read before anything else, so a missing lastUpdate aborts before files are
                    // created or threads start.
                    long lastUpdate = responseJson.getLong("lastUpdate");
                    final File appDir = DralatecApp.getAppContext().getFilesDir();

                    // create file structure (so we can add files to it directly)
                    for (int i = 0; i < downloadableFiles.length(); i++) {
                        JSONObject downloadItem = downloadableFiles.getJSONObject(i);

                        String localUrl = downloadItem.getString("localUrl");
                        // For example, "dralatec/dlc/maps/a.png" becomes
                        // "dralatec_sync/dlc/maps/a.png". A localUrl without the prefix stays
                        // unchanged and is then rejected by resolveInSyncFolder unless it already
                        // points inside the staging folder.
                        String syncLocalUrl = localUrl.replaceFirst(PREFIX_PATH, TEMP_PATH);

                        File file = resolveInSyncFolder(appDir, syncLocalUrl);

                        // create directory for file (if none exists)
                        String dirPath = file.getAbsolutePath().substring(
                                0, file.getAbsolutePath().lastIndexOf(File.separator));

                        // Creates the parent folder of the file, cut at the last separator. The
                        // results of mkdirs and createNewFile are ignored, so existing folders or
                        // files are not an error.
                        new File(dirPath).mkdirs();

                        // create file
                        file.createNewFile();
                    }

                    // when all downloads finished it will also update the last update
                    // and copy `dralatec_sync` to `dralatec`
                    AfterDownloads afterDownloads = new AfterDownloads(lastUpdate, responseJson);
                    // One party per file. afterDownloads is both the barrier action and the place
                    // where downloaders record failures.
                    CyclicBarrier barrier = new CyclicBarrier(downloadableFiles.length(), afterDownloads);

                    // start download threads
                    for (int j = 0; j < downloadableFiles.length(); j++) {
                        Thread fileDownload = new Thread(
                                new AsyncFilesDownloader(barrier, downloadableFiles.getJSONObject(j), afterDownloads),
                                "Downloader " + j);
                        fileDownload.start();
                    }

                    // Tells onSuccess that the barrier action will finish the sync.
                    return true;
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());

                // Rethrowing a caught Exception compiles here because the try block can throw only
                // IOException, JSONException or unchecked exceptions.
                throw e;
            }

            return false;
        }

        /**
         * Returns true when there is no "delete" key. Deletion stops at the first failure, so
         * files deleted before it stay deleted. Paths go to DLCUtils.deleteFile as the server sent
         * them. No exception escapes; every failure returns false.
         */
        private boolean deleteFiles(JSONObject responseJson) {
            try {
                if (responseJson.has("delete")) {
                    JSONArray deletables = null;
                    try {
                        deletables = responseJson.getJSONArray("delete");
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + e.getMessage());
                        return false;
                    }

                    if (deletables != null) {
                        for (int i = 0; i < deletables.length(); i++) {
                            boolean deleteSuccess = false;

                            try {
                                deleteSuccess = DLCUtils.deleteFile(deletables.getString(i));
                            } catch (JSONException e) {
                                DralatecUtils.LogError(TAG, "There was an error while trying to delete one file. error: " + e.getMessage());
                                return false;
                            }

                            if (!deleteSuccess) {
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Failed to delete files.");
                return false;
            }

            return true;
        }

        // the cyclic barrier's runnable object
        private class AfterDownloads implements Runnable {
            private String logTag = "DRALATEC AfterDownloads";

            /**
             * Taken from the response before the threads start, and stored only after downloads
             * and deletions both succeed.
             */
            private long lastUpdate;
            private JSONObject packageJson;

            /**
             * Written by downloader threads without a lock; the barrier makes those writes visible
             * when run executes.
             */
            private boolean downloadsOk = true;

            public AfterDownloads(long lastUpdate, JSONObject packageJson) {
                this.lastUpdate = lastUpdate;
                this.packageJson = packageJson;
            }

            /**
             * A single failed file fails the whole sync; the flag is never reset.
             */
            public void markFailed() {
                downloadsOk = false;
            }

            public void run() {
                try {
                    boolean success = false;
                    DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    String errorMessage = null;

                    if (downloadsOk) {
                        DralatecUtils.LogDebug(logTag, "Successfully downloaded assets. Syncing delete.");
                        // Deletions touch the live tree first. Then the last update time is
                        // stored, and only after that is the staging tree copied into the live
                        // folder.
                        if (deleteFiles(packageJson)) {
                            DralatecUtils.LogDebug(logTag, "Sync of delete completed (after download). Updating last update time.");
                            // update last update timestamp as we're done
                            KeyValueStorage.setValue(PackageKeys.lastUpdateKey(currentPackageId), "" + lastUpdate);

                            success = true;
                            DLCUtils.copyPath(TEMP_PATH, PREFIX_PATH, true);

                        } else {
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }

                    } else {
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // The staging folder is removed whatever the outcome; a failure here is only
                    // logged.
                    if(!DLCUtils.deleteRecursively(TEMP_PATH)) {
                        DralatecUtils.LogDebug(logTag, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before either event, so listeners can start the next sync at once.
                    GrowDLC.this.syncInProgress = false;

                    if (success) {
                        finishSync();

                    } else {
                        GrowDLC.this.postSyncFailed(errorCode, errorMessage);
                    }

                } catch (Exception e) {
                    // This path skips the staging cleanup above; the next startSync clears the
                    // folder before it starts.
                    GrowDLC.this.failSync(
                            DLCSyncErrorCodes.GENERAL_ERROR,
                            "Unable to finalize sync: " + e.getLocalizedMessage());
                }
            }
        }

        /**
         * Asynchronous resources downloader
         */
        private class AsyncFilesDownloader implements Runnable {

            /**
             * Holds the server's "downloadUrl" and "localUrl" entries for one file.
             */
            private JSONObject fileInfo;
            private CyclicBarrier barrier;
            private AfterDownloads afterDownloads;

            public AsyncFilesDownloader(CyclicBarrier barrier,
                                        JSONObject fileInfo,
                                        AfterDownloads afterDownloads) {

                this.barrier = barrier;
                this.fileInfo = fileInfo;
                this.afterDownloads = afterDownloads;
            }

            @Override
            public void run() {
                // Each thread has its own client, shut down in finally.
                HttpClient client = new DefaultHttpClient();
                try {
                    final String downloadUrl = fileInfo.getString("downloadUrl");
                    String localUrl = fileInfo.getString("localUrl");
                    // Uses the same prefix rewrite as the setup loop, so the data goes into the
                    // empty file created there.
                    localUrl = localUrl.replaceFirst(PREFIX_PATH, TEMP_PATH);

                    DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Downloading " + localUrl + " ...");

                    HttpResponse response = client.execute(new HttpGet(downloadUrl));

                    // Only a 200 counts as a download; any other status or no response marks the
                    // sync failed.
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        InputStream inputStream = response.getEntity().getContent();

                        final File appDir = DralatecApp.getAppContext().getFilesDir();

                        // The path is checked again before writing. FileOutputStream truncates the
                        // pre-created file.
                        File file = resolveInSyncFolder(appDir, localUrl);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[1024];
                            int readBytes = 0;
                            // Copies in 1 KB chunks until read returns no more bytes.
                            while((readBytes = inputStream.read(buf)) > 0) {
                                fos.write(buf, 0, readBytes);
                            }
                        } finally {
                            fos.close();
                        }

                        DralatecUtils.LogDebug("DRALATEC AsyncFilesDownloader", "Finished downloading " + localUrl);
                    } else {

                        // -1 stands for no response in the log line.
                        final int statusCode = response != null
                                ? response.getStatusLine().getStatusCode()
                                : -1;

                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", "Got a server error or status code different than 200 or no response: " + statusCode);
                        afterDownloads.markFailed();
                    }

                } catch (FileNotFoundException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    // failure in copying
                    afterDownloads.markFailed();

                } catch (ClientProtocolException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    afterDownloads.markFailed();

                } catch (IOException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    afterDownloads.markFailed();

                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    afterDownloads.markFailed();

                } catch (RuntimeException e) {
                    // Unchecked throwables mark the failure and are rethrown, but finally still
                    // runs first, so this party reaches the barrier and the action still runs.
                    afterDownloads.markFailed();
                    throw e;

                } catch (Error e) {
                    afterDownloads.markFailed();
                    throw e;

                } finally {
                    client.getConnectionManager().shutdown();
                    try {
                        // Every downloader arrives here even after a failure; the last to arrive
                        // runs AfterDownloads on its own thread.
                        barrier.await();

                    } catch (InterruptedException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());

                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError("DRALATEC AsyncFilesDownloader", e.toString());
                    }
                }
            }
        }

    }

    /**
     * Builds {"package": {"id", "files", "lastUpdate"}} for both the sync request and the update
     * checks. For example, a package never synced and with no local files gives {"id": "maps",
     * "files": [], "lastUpdate": -1}.
     */
    private void putPackageInfo(String packageId, JSONObject destinationJson) throws JSONException{
        JSONObject packageJson = new JSONObject();

        packageJson.put("id", packageId);

        // Lists the files currently under dralatec/dlc/<packageId>.
        List<String> listOfFiles = DLCUtils.listFiles(toDlcPath(packageId));
        JSONArray filesList = new JSONArray();

        for (String path : listOfFiles) {
            filesList.put(path);
        }

        packageJson.put("files", filesList);

        String lastUpdateStr = KeyValueStorage.getValue(PackageKeys.lastUpdateKey(packageId));
        // -1 marks a package with no stored last update time; a stored non-numeric value throws
        // NumberFormatException.
        long lastUpdate = !TextUtils.isEmpty(lastUpdateStr) ? Long.parseLong(lastUpdateStr) : -1;
        packageJson.put("lastUpdate", lastUpdate);

        destinationJson.put("package", packageJson);
    }
}
