/*
 * Talks to the account server through JSON POST requests written by anonymous RequestWriters. init
 * must run first: it stores initResult, whose initiatingDeviceId the backup and restore requests
 * carry, and uploadBackup and restoreBackup throw IllegalStateException without it. A backup loops
 * over export batches until the database reports nothing left. A restore follows the server's
 * pagination tokens, and RestoreReader imports each page's documents while it parses the answer.
 * Restore progress lives in static fields shared by all instances, so a stopped restore resumes
 * and the reset methods must clear it.
 */
package com.telnonex.actrack;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABExportedData;
import com.telnonex.activitystorage.ActivityStore;
import com.telnonex.activitystorage.DUExport;
import com.telnonex.activitystorage.DUImport;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.support.Logger;
import com.telnonex.support.thread.BreakableThread;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The account client: sign-in (init), backup of the local database to the server (a DUExport
 * document per batch) and restore from it (DUImport of each stored document, page by page).
 */
public class ActrackClient extends ActrackClientBase {
    private static Logger log = Logger.getLogger(ActrackClient.class);

    /**
     * Stored backup documents asked for per restore page.
     */
    private static final int RESTORE_PAGE_SIZE = 10;

    /**
     * Backup callbacks: onError gets either the caught exception or the server's status fields,
     * and onFinished follows in both cases.
     */
    public interface BackupProgressListener {
        /**
         * Called before each batch with the number of items still waiting, and with 0 at the end.
         */
        public void remainingCountToBeUploaded(int count);

        public void onError(Exception ex);

        public void onError(int httpResponseCode, String internalCode, String message);

        /**
         * Called once at the end of every backup, also after an error.
         */
        public void onFinished();
    }

    /**
     * Restore callbacks: the same two kinds of error, and onFinished after both.
     */
    public interface RestoreProgressListener {
        /**
         * Called after each imported page; page counts from 1.
         */
        public void onRestoreProgress(int page, int resultLimitSize);

        public void onError(Exception ex);

        public void onError(int httpResponseCode, String internalCode, String message);

        /**
         * Called once at the end of every restore, also after an error.
         */
        public void onFinished();
    }

    /**
     * Restore status kept while the process runs: a restore that stopped part way (error or
     * interrupt) goes on from the page after the last one imported. The server time stamps every
     * imported page of one restore run, so the next run asks only for what came later.
     */
    private static String restorePaginationToken = null;
    /**
     * Pages imported so far in the current run; reset to 0 only when a new run starts.
     */
    private static int restorePage = 0;
    /**
     * Upper time bound fixed when a run starts. It is sent with every page request and passed to
     * each imported document.
     */
    private static long restoreServerTimeSecs = 0;
    /**
     * Lower time bound, taken from the store when a run starts and kept so that a resumed run asks
     * for the same range.
     */
    private static long restoreModAfterSecs = 0;

    /**
     * Database read for export and written by restore; activityStore needs it to be an
     * ABDatabaseImpl.
     */
    private final ABDatabase db;

    public ActrackClient
    (
        String androidDeviceUUID, int devicePriority, String notificationToken, ABDatabase db,
        String userDisplayName, String userFirstName, String userLastName, long userModifiedTime,
        String accountUser, String accountPassword,
        ActrackConfig actrackConfig
    ) throws IOException
    {
        // Only this super call can throw the declared IOException.
        super(androidDeviceUUID, devicePriority, notificationToken, userDisplayName, userFirstName, userLastName,
                userModifiedTime, accountUser, accountPassword, actrackConfig);
        this.db = db;
    }

    /**
     * Signs in with the account credentials and registers this phone (uuid) with the server, which
     * answers with the phone's initiatingDeviceId and the stored user. With temporaryClient the
     * client's user names are sent along and the server stores them. device and notifySettings
     * are sent only when non-null; primaryDevice asks the server to make this phone the primary
     * one.
     */
    public Result init(final Device device, final NotifySettings notifySettings, final boolean primaryDevice,
                       final boolean temporaryClient, final String appName) throws IOException, InterruptedException
    {
        // Stored whatever the outcome; uploadBackup and restoreBackup check only that it is
        // non-null.
        initResult = client.post(actrackConfig.getInitURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                writer.beginObject();
                // No device id is passed, because the server hands it out in this answer.
                ActrackJSONBase.startRequest(writer, null);
                writer.name("uuid").value(uuid);
                writer.name("priority").value(priority);
                writer.name("deviceNotificationToken").value(notificationToken);
                writer.name("providerId").value(actrackConfig.getProviderID());
                writer.name("appName").value(appName);
                writer.name("primaryDevice").value(primaryDevice);
                writer.name("temporaryClient").value(temporaryClient);
                if (device != null) {
                    writer.name("clientDevice");
                    writer.beginObject();
                    writer.name("manufacturer").value(device.manufacturer);
                    writer.name("model").value(device.model);
                    writer.name("serialNumber").value(device.serialNumber);
                    writer.name("status").value(device.status);
                    writer.name("priority").value(device.priority);
                    writer.name("providerId").value(device.providerId);
                    writer.endObject();
                }
                // clientUser is written when either part applies; with only notifySettings it
                // holds just the notify fields and no names.
                if (temporaryClient || notifySettings != null) {
                    writer.name("clientUser");
                    writer.beginObject();
                    if (temporaryClient) {
                        writer.name("displayName").value(userDisplayName);
                        writer.name("firstName").value(userFirstName);
                        writer.name("lastName").value(userLastName);
                        writer.name("updateTimestampSecs").value(userModifiedTime);
                    }
                    if (notifySettings != null) {
                        writer.name("notifyStartTimeSecs").value(notifySettings.notifyStartTimeSecs);
                        writer.name("notifyEndTimeSecs").value(notifySettings.notifyEndTimeSecs);
                        writer.name("notifyMultipleAvailable").value(notifySettings.notifyMultipleAvailable);
                        writer.name("notifyMotivationAlert").value(notifySettings.notifyMotivationAlert);
                        writer.name("notifyStarEarned").value(notifySettings.notifyStarEarned);
                        writer.name("notifySounds").value(notifySettings.notifySounds);
                        writer.name("notifyNeedToSync").value(notifySettings.notifyNeedToSync);
                    }
                    writer.endObject();
                }
                writer.endObject();
            }
        }, responseReader);
        log.debug("init:%s", initResult);
        return initResult;
    }

    /**
     * Sends the data the database has queued for export, batchSize items per request, and marks
     * each batch handled once the server has stored it.
     */
    public void uploadBackup(BackupProgressListener listener, final int batchSize)
    {
        // Without a prior init there is no device id to tag requests with.
        if (initResult == null) throw new IllegalStateException("ActrackClient: init not called");
        // Any exception from here on is caught below, reported through onError, and followed by
        // onFinished.
        try {
            // The cast in activityStore fails unless db is an ABDatabaseImpl.
            final ActivityStore store = activityStore(db);
            final ABExportedData export = db.getDataExport();
            boolean more = export.hasDataForExport();
            while (more) {
                BreakableThread.checkCurrentThread();
                // Counted again before every batch, so the listener sees the number fall.
                listener.remainingCountToBeUploaded(DUExport.exportDataCount(store));
                // A one-element array, because the anonymous writer cannot assign a local; it
                // reports whether writeExport gathered anything.
                final boolean[] gathered = new boolean[1];
                Result result = client.post(actrackConfig.getExportURL(), new JSONServiceClient.RequestWriter() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException, InterruptedException {
                        writer.beginObject();
                        // Every backup request carries the device id from init.
                        ActrackJSONBase.startRequest(writer, initResult.initiatingDeviceId);
                        writer.name("command").value("update");
                        writer.name("dataClass").value("backup");
                        writer.name("backup");
                        gathered[0] = export.writeExport(writer, batchSize);
                        writer.endObject();
                    }
                }, responseReader);
                // markAsHandled is skipped, and onFinished is called here because the return
                // bypasses the call at the end.
                if (!result.isSuccess()) {
                    log.error("uploadBackup:%s", result);
                    listener.onError(result.httpResponseCode, result.internalCode, result.description);
                    listener.onFinished();
                    return;
                }
                // Called only after the server answered success for this batch.
                export.markAsHandled();
                // A pass that gathered nothing (queued items no section writes) ends the backup.
                more = gathered[0] && export.hasDataForExport();
            }
            // The final 0 is sent only when the loop ends without an error.
            listener.remainingCountToBeUploaded(0);
        } catch (Exception e) {
            log.error("uploadBackup failed", e);
            listener.onError(e);
        }
        listener.onFinished();
    }

    /**
     * Fetches the backups stored on the server since the last restore, page by page, and imports
     * each one into the database.
     */
    public void restoreBackup(RestoreProgressListener listener)
    {
        // Same precondition as uploadBackup.
        if (initResult == null) throw new IllegalStateException("ActrackClient: init not called");
        try {
            final ActivityStore store = activityStore(db);
            // A class lock, because the restore fields are static and shared by every client
            // instance.
            synchronized (ActrackClient.class) {
                // No token held means there is no run to resume, so a new run starts at page 0
                // with fresh bounds.
                if (restorePaginationToken == null) {
                    restorePage = 0;
                    // the server time of the init just before
                    restoreServerTimeSecs = lastCurrentServerTime / 1000;
                    // The lower bound is the store's last server sync time.
                    restoreModAfterSecs = DUImport.lastServerSyncTimeSecs(store);
                }
            }
            // Copied to a final local for the anonymous writer; a resumed run reuses the bound of
            // the run it continues.
            final long modAfterSecs = restoreModAfterSecs;
            do {
                BreakableThread.checkCurrentThread();
                // Null on the first page of a new run.
                final String pageToken = restorePaginationToken;
                Result result = client.post(actrackConfig.getDownloadURL(), new JSONServiceClient.RequestWriter() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return null;
                    }

                    @Override
                    public void write(JsonWriter writer) throws IOException {
                        ActrackJSONBase.writeFetchRequest(writer, initResult.initiatingDeviceId, 0, modAfterSecs,
                                restoreServerTimeSecs, RESTORE_PAGE_SIZE, pageToken);
                    }
                }, new RestoreReader(store, restoreServerTimeSecs));
                // The token and page count stay as they were, so the next call asks for this same
                // page again.
                if (!result.isSuccess()) {
                    log.error("restoreBackup:%s", result);
                    listener.onError(result.httpResponseCode, result.internalCode, result.description);
                    break;
                }
                // A null token ends the loop, and the next call then starts a new run. Three pages
                // give onRestoreProgress(1, 10), (2, 10) and (3, 10).
                restorePaginationToken = result.paginationToken;
                listener.onRestoreProgress(++restorePage, RESTORE_PAGE_SIZE);
            } while (restorePaginationToken != null);
        } catch (Exception e) {
            log.error("restoreBackup failed", e);
            listener.onError(e);
        }
        // Reached after success, a server error (break) and an exception alike.
        listener.onFinished();
    }

    /**
     * Queues all local data for the next backup again and makes the next restore start from the
     * beginning.
     */
    public void resetBackupState()
    {
        // Resets the shared static restore status as well as this client's database.
        resetBackupState(db);
    }

    /**
     * For a logout: the next account gets all local data, and the restore starts over.
     */
    public static void clearBackupRestoreStatus()
    {
        // Uses ABDatabase.database() rather than an instance's db, so it needs no client.
        resetBackupState(ABDatabase.database());
    }

    /**
     * Clears only the restore status this client keeps, not the database (which the caller is
     * about to reset anyway).
     */
    public static synchronized void clearBackupRestoreStatusLite()
    {
        // restoreModAfterSecs is not cleared: a null token makes the next run read it again from
        // the store.
        restorePaginationToken = null;
        restorePage = 0;
        restoreServerTimeSecs = 0;
    }

    private static void resetBackupState(ABDatabase db)
    {
        // The restore status is cleared first, then the store's sync time, so the next run takes
        // its lower bound from the store after the clear; then all items are queued for export
        // again.
        clearBackupRestoreStatusLite();
        ActivityStore store = activityStore(db);
        DUImport.clearLastServerSyncTimeSecs(store);
        DUExport.resetExportables(store);
    }

    /**
     * Sends the daily activation record of this phone. It needs no account, so it goes to the
     * no-auth URL. Throws when the server does not take it, so that the caller tries again later.
     */
    public static void uploadActivationSyncRecord(ActrackConfig actrackConfig, final String appName, final String deviceId,
                                                  final Map<String, String> values) throws IOException, InterruptedException
    {
        // A fresh client with the configured timeouts, since this static call has no instance and
        // no sign-in.
        JSONServiceClient client = new JSONServiceClient().
                setConnectTimeout(actrackConfig.getConnectTimeout()).
                setReadTimeout(actrackConfig.getReadTimeout()).
                setAllowInvalidCert(actrackConfig.getAllowInvalidCert());
        // startRequest gets no device id, because no init has been done.
        Result result = client.post(actrackConfig.getWebuinoauthURL(), new JSONServiceClient.RequestWriter() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public void write(JsonWriter writer) throws IOException {
                writer.beginObject();
                ActrackJSONBase.startRequest(writer, null);
                writer.name("command").value("update");
                writer.name("dataClass").value("activation");
                writer.name("appName").value(appName);
                writer.name("uuid").value(deviceId);
                writer.name("values");
                writer.beginObject();
                // Each entry becomes one string member of values, in the map's iteration order; an
                // empty map sends an empty object.
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    writer.name(entry.getKey()).value(entry.getValue());
                }
                writer.endObject();
                writer.endObject();
            }
        }, new StatusReader());
        // Any result without success becomes an exception; there is no listener here.
        if (!result.isSuccess()) {
            throw new IOException("activation record not taken: " + result);
        }
    }

    private static ActivityStore activityStore(ABDatabase db)
    {
        // Throws ClassCastException for any other ABDatabase type.
        return ((ABDatabaseImpl) db).pDB();
    }

    /**
     * Reads a status answer: statusCode, internalCode and description.
     */
    private static class StatusReader implements JSONServiceClient.ResponseReader<Result> {
        /**
         * Starts at 200; onError replaces it with the HTTP code the client reports there.
         */
        private int httpResponseCode = 200;

        @Override
        public Result read(JsonReader reader) throws IOException
        {
            int statusCode = 0;
            String internalCode = null;
            String description = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("statusCode".equals(name)) {
                    statusCode = reader.nextInt();
                } else if ("internalCode".equals(name) || "errorStatus".equals(name)) {
                    internalCode = nextString(reader);
                } else if ("description".equals(name)) {
                    description = nextString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Only the status fields are set; the other values are zero or null.
            return new Result(httpResponseCode, statusCode, internalCode, description, 0, 0, 0, null, null, null, null, 0L, 0L, null, null, null, null, null);
        }

        @Override
        public void onError(int httpResponseCode)
        {
            log.debug("onError:httpResponseCode=%d", httpResponseCode);
            this.httpResponseCode = httpResponseCode;
        }
    }

    /**
     * Reads one restore page: the status fields, the token of the next page, and "backups", an
     * array of DUExport documents that are imported one by one as they are read.
     */
    private static class RestoreReader implements JSONServiceClient.ResponseReader<Result> {
        private final ActivityStore store;
        private final long syncTimeSecs;
        private int httpResponseCode = 200;

        RestoreReader(ActivityStore store, long syncTimeSecs)
        {
            this.store = store;
            this.syncTimeSecs = syncTimeSecs;
        }

        @Override
        public Result read(JsonReader reader) throws IOException, InterruptedException
        {
            int statusCode = 0;
            String internalCode = null;
            String description = null;
            long currentServerTime = 0;
            String paginationToken = null;
            int imported = 0;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("statusCode".equals(name)) {
                    statusCode = reader.nextInt();
                } else if ("internalCode".equals(name) || "errorStatus".equals(name)) {
                    internalCode = nextString(reader);
                } else if ("description".equals(name)) {
                    description = nextString(reader);
                } else if ("currentServerTimeGmtMs".equals(name)) {
                    currentServerTime = reader.nextLong();
                } else if ("paginationToken".equals(name)) {
                    paginationToken = nextString(reader);
                } else if ("backups".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each document is imported straight from the stream, so a parse error
                        // part way leaves the documents before it already imported.
                        DUImport.DUImportValues values = DUImport.importDB(store, reader, null);
                        // Passes the run's fixed server time, so every page of one run gets the
                        // same value.
                        values.finish(syncTimeSecs);
                        ++imported;
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            log.info("restore page:imported=%d,next=%s", imported, paginationToken);
            // The pagination token in this Result tells restoreBackup whether another page
            // follows.
            return new Result(httpResponseCode, statusCode, internalCode, description, 0, currentServerTime, 0, null, null, null, null, 0L, 0L, paginationToken, null, null, null, null);
        }

        @Override
        public void onError(int httpResponseCode)
        {
            log.debug("onError:httpResponseCode=%d", httpResponseCode);
            this.httpResponseCode = httpResponseCode;
        }
    }
}
