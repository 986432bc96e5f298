/*
 * Runs one sync on the manager's executor and fills the event's result lists, which the manager
 * reads after applySync. For an incremental sync, the uploads run before the downloads. Uploading
 * marks the sent entries as synced and records its own uploads in filesAdded, so the later fetch
 * can tell its own changes from remote ones. kvReset and filesFullSync are set only after their
 * fetch step completes, so listeners can tell how far a failed sync got. Per-file upload errors
 * are collected and do not stop the sync. Any other exception aborts the remaining steps.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.util.GmtDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One synchronisation of a CloudManager with the cloud store, run on the manager's executor. It
 * talks to the store, collects what changed and hands itself to CloudManager.applySync, which
 * applies the changes and posts it as "evCloudManagerSync".
 *
 * Type 0 (full) replaces the local state by the server's; type 2 (incremental) first uploads the
 * local changes, then takes the server's state. Status: 0 pending, 1 running, 2 done, 3 error.
 *
 * Server exchange (every request carries the manager's appQuery "appId=..[&ssoId=..]" and the
 * authenticated request parameters; answers are JSON with "errorCode" "OK" or "ERROR" and "error"):
 * <pre>
 * GET  {PITCService}kvstore?appQuery          -> {"errorCode":"OK","kvs":{"key":"value",..}}
 * POST {PITCService}kvstore?appQuery          form: put={"key":"value",..}, remove=["key",..]
 * POST {PITCService}add?appQuery&name=N&metadata={..}   multipart part "file": the file content
 * POST {PITCService}del?appQuery&name=N
 * GET  {PITCContentUrl}{md5(ssoId or appId + salt)}/index.json
 *      -> {"files":[{"name":N,"lastModified":"yyyy-MM-dd HH:mm:ss" (GMT),"metadata":{..}},..]}
 *         (a 404 means an empty store); files themselves are GET {same folder}/N
 * </pre>
 */
public class CloudSyncEvent implements Runnable {

    public static final int TYPE_FULL = 0;
    public static final int TYPE_INCREMENTAL = 2;

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_ERROR = 3;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final CloudManager manager;
    private final int type;
    /**
     * Volatile because run() writes it on the executor thread while getStatus may be read from
     * other threads.
     */
    private volatile int status = STATUS_PENDING;

    private boolean kvReset;
    private boolean filesFullSync;
    /**
     * kvsToPut holds server values to store locally. kvsToRemove holds local entries to drop,
     * either because their deletion was uploaded or because they disappeared from the server.
     */
    private final List<CloudKeyValue> kvsToPut = new ArrayList<>();
    private final List<CloudKeyValue> kvsToRemove = new ArrayList<>();
    /**
     * filesAdded and filesRemoved record what this sync sent to the server. filesToAdd,
     * filesToUpdate and filesToRemove record what the server index asks to change locally.
     */
    private final List<CloudFile> filesAdded = new ArrayList<>();
    private final List<CloudFile> filesRemoved = new ArrayList<>();
    private final List<CloudFile> filesToAdd = new ArrayList<>();
    private final List<CloudFile> filesToRemove = new ArrayList<>();
    private final List<CloudFile> filesToUpdate = new ArrayList<>();
    /**
     * Filled by failed file uploads or by the exception that aborts run(); any entry makes the
     * final status STATUS_ERROR.
     */
    private final List<CloudError> errors = new ArrayList<>();

    public CloudSyncEvent(CloudManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        status = STATUS_RUNNING;
        try {
            // Pushing first matters: the fetch steps skip entries still needing sync, and they use
            // filesAdded and kvsToRemove to avoid treating this sync's own changes as remote ones.
            if (type == TYPE_INCREMENTAL) {
                pushKeyValues();
                pushFiles();
            }
            fetchKeyValues();
            fetchFileIndex();
            // A failed file upload leaves errors non-empty, so the status is an error even when
            // both fetches succeeded.
            status = errors.isEmpty() ? STATUS_DONE : STATUS_ERROR;
        } catch (Throwable t) {
            errors.add(new CloudError(manager, 4, t.getClass().getName(), t.getMessage(), t, this, null));
            status = STATUS_ERROR;
        }
        // syncError sees the event before applySync does.
        if (status == STATUS_ERROR) {
            CloudError.syncError(manager, this, errors);
        }
        // Reached on success and on error alike, so the manager always gets the event back.
        manager.applySync(this);
    }

    /**
     * Builds "base?appQuery&k=v..." with each value URL-encoded as UTF-8 but the keys and appQuery
     * left as they are; for example, name "a b.pdf" becomes "&name=a+b.pdf". The order of several
     * extras follows the HashMap and is not fixed.
     */
    private String serviceUrl(String base, Map<String, String> extra) throws Exception {
        StringBuilder b = new StringBuilder(base).append('?').append(manager.getAppQuery());
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                b.append('&').append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), "utf-8"));
            }
        }
        return b.toString();
    }

    /**
     * Throws when the request failed or the server answered with an error.
     */
    private static JSONObject checked(HttpRequestFactory.HttpResult result, String what) throws Exception {
        // Integer division rejects any code outside 200–299, so 304 gives 3 and fails. A null
        // result is reported as "HTTP -1".
        if (result == null || !result.isOk() || result.getCode() / 100 != 2) {
            Throwable cause = result == null ? null : result.getError();
            throw new Exception(what + " failed: HTTP " + (result == null ? -1 : result.getCode()), cause);
        }
        // A body that is not JSON throws from the JSONObject constructor. An answer without
        // "errorCode" counts as OK.
        JSONObject json = new JSONObject(result.getBody());
        if ("ERROR".equalsIgnoreCase(json.optString("errorCode", "OK"))) {
            throw new Exception(what + " failed: " + json.optString("error", "No Error Msg"));
        }
        return json;
    }

    /**
     * Sends every entry that needs sync in one POST: deleted ones go in the "remove" array and all
     * others in the "put" object.
     */
    private void pushKeyValues() throws Exception {
        JSONObject put = new JSONObject();
        JSONArray remove = new JSONArray();
        List<CloudKeyValue> sent = new ArrayList<>();
        for (CloudKeyValue kv : manager.getKeyValueList()) {
            if (!kv.needsSync()) {
                continue;
            }
            if (kv.isDeleted()) {
                remove.put(kv.getKey());
            } else {
                put.put(kv.getKey(), kv.getValue());
            }
            sent.add(kv);
        }
        // No request is sent when nothing changed locally.
        if (sent.isEmpty()) {
            return;
        }
        Map<String, String> form = new HashMap<>();
        form.put("put", put.toString());
        form.put("remove", remove.toString());
        // A failure throws out of run(), and the entries keep needing sync, so the next sync sends
        // them again.
        checked(App.getInstance().getCacheStore().newAuthPost(serviceUrl(manager.getKvStoreUrl(), null))
                .addFormParams(form).execute3(), "kvstore update");
        // Entries are marked synced only after the server accepted the request. Deleted ones go to
        // kvsToRemove so the manager drops them locally.
        for (CloudKeyValue kv : sent) {
            kv.setSync(true);
            if (kv.isDeleted()) {
                kvsToRemove.add(kv);
            }
        }
    }

    /**
     * Each file is handled on its own; a failure records an error naming the file and moves on to
     * the next.
     */
    private void pushFiles() {
        for (CloudFile file : manager.getFileList()) {
            try {
                // A deleted file is sent whether or not it is flagged as needing sync.
                if (file.isDeleted()) {
                    Map<String, String> q = new HashMap<>();
                    q.put("name", file.getName());
                    checked(App.getInstance().getCacheStore().newAuthPost(serviceUrl(manager.getDeleteUrl(), q))
                            .execute3(), "del " + file.getName());
                    file.setSync(true);
                    filesRemoved.add(file);
                } else if (file.needsSync() && file.getFile().exists()) {
                    Map<String, String> q = new HashMap<>();
                    q.put("name", file.getName());
                    q.put("metadata", file.getMetadataObj().toString());
                    JSONObject answer = checked(App.getInstance().getCacheStore().newAuthPost(serviceUrl(manager.getAddUrl(), q))
                            .setUploadFile("file", file.getFile()).execute3(), "add " + file.getName());
                    // The server's time is preferred, with the current time as fallback.
                    // fetchFileIndex later compares the index's lastModified against this value.
                    Date modified = parseDate(answer.optString("lastModified", null));
                    file.setLastModified(modified != null ? modified : new Date());
                    file.setSync(true);
                    // The local copy is the uploaded content, so it counts as downloaded.
                    file.setDownloaded(true);
                    filesAdded.add(file);
                }
            } catch (Throwable t) {
                errors.add(new CloudError(manager, 4, t.getClass().getName(), t.getMessage(), t, this, file));
            }
        }
    }

    /**
     * Reads every key value on the server. A full sync takes all of them; an incremental sync also
     * works out which local entries were removed elsewhere.
     */
    private void fetchKeyValues() throws Exception {
        JSONObject answer = checked(App.getInstance().getCacheStore().newAuthGet(serviceUrl(manager.getKvStoreUrl(), null))
                .execute3(), "kvstore");
        JSONObject kvs = answer.optJSONObject("kvs");
        Set<String> serverKeys = new HashSet<>();
        if (kvs != null) {
            Iterator<String> keys = kvs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                serverKeys.add(key);
                CloudKeyValue local = manager.getKeyValue(key);
                // A local change made since the upload is kept until the next sync takes it up.
                if (type == TYPE_INCREMENTAL && local != null && local.needsSync()) {
                    continue;
                }
                kvsToPut.add(new CloudKeyValue(manager, key, kvs.getString(key), true));
            }
        }
        if (type == TYPE_INCREMENTAL) {
            // Entries that were in sync and are gone from the server were removed elsewhere.
            for (CloudKeyValue kv : manager.getKeyValueList()) {
                // The contains check avoids adding a second time a deletion just uploaded, which
                // is now synced and absent from the server.
                if (!kv.needsSync() && !serverKeys.contains(kv.getKey()) && !kvsToRemove.contains(kv)) {
                    kvsToRemove.add(kv);
                }
            }
        }
        kvReset = true;
    }

    private void fetchFileIndex() throws Exception {
        // The index URL is requested as given, without serviceUrl's appQuery. A null result is not
        // a 404, so it goes to checked and throws.
        HttpRequestFactory.HttpResult result = App.getInstance().getCacheStore().newAuthGet(manager.getIndexUrl()).execute3();
        JSONArray list;
        if (result != null && result.getCode() == 404) {
            list = new JSONArray();
        } else {
            list = checked(result, "index").optJSONArray("files");
            if (list == null) {
                list = new JSONArray();
            }
        }

        Set<String> serverNames = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String name = entry.getString("name");
            serverNames.add(name);
            Date modified = parseDate(entry.optString("lastModified", null));
            JSONObject meta = entry.optJSONObject("metadata");
            // An entry without metadata gets an empty object.
            CloudFile remote = new CloudFile(manager, name, modified, meta != null ? meta : new JSONObject(), true);
            // A full sync adds every server file without looking at local ones; nothing goes into
            // filesToUpdate or filesToRemove.
            if (type == TYPE_FULL) {
                filesToAdd.add(remote);
                continue;
            }
            // Example: local lastModified 10:00 and index 10:05 puts the file in filesToUpdate;
            // equal times leave it alone. An unknown name is added; a pending change or own upload
            // is skipped.
            CloudFile local = manager.getFile(name);
            if (local == null) {
                filesToAdd.add(remote);
            } else if (local.isDeleted() || local.needsSync() || filesAdded.contains(local)) {
                // pending local change or own upload
            } else if (!local.isDownloaded() || (modified != null && (local.getLastModified() == null
                    || modified.after(local.getLastModified())))) {
                filesToUpdate.add(remote);
            }
        }
        // Local files missing from the index are deleted here on the executor thread, before
        // applySync runs.
        if (type == TYPE_INCREMENTAL) {
            for (CloudFile local : manager.getFileList()) {
                if (!serverNames.contains(local.getName()) && !local.needsSync() && !local.isDeleted()
                        && !filesAdded.contains(local)) {
                    // removed on another device
                    local.delete();
                    filesToRemove.add(local);
                }
            }
        }
        filesFullSync = true;
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as GMT and returns null for empty or unparseable text. A new
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private static Date parseDate(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat f = new GmtDateFormat(DATE_FORMAT);
            return f.parse(s);
        } catch (Throwable t) {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The server's whole state, key values and file index, was read, so listeners refresh from it.
     */
    public boolean isFullSync() {
        // True only when both fetch steps completed.
        return kvReset && filesFullSync;
    }

    public boolean isError() {
        return status == STATUS_ERROR;
    }

    /**
     * The server's key values were read, so kvsToPut holds them.
     */
    public boolean isKvReset() {
        return kvReset;
    }

    public boolean isKvIncremental() {
        return type == TYPE_INCREMENTAL;
    }

    public List<CloudKeyValue> getKvsToPut() {
        return kvsToPut;
    }

    public List<CloudKeyValue> getKvsToRemove() {
        return kvsToRemove;
    }

    /**
     * The server's file index was read, so filesToAdd/ToUpdate/ToRemove are complete.
     */
    public boolean isFilesFullSync() {
        return filesFullSync;
    }

    public List<CloudFile> getFilesToAdd() {
        return filesToAdd;
    }

    public List<CloudFile> getFilesToUpdate() {
        return filesToUpdate;
    }

    public List<CloudFile> getFilesToRemove() {
        return filesToRemove;
    }

    public boolean hasFilesAdded() {
        return !filesAdded.isEmpty();
    }

    /**
     * Local files uploaded by this sync.
     */
    public List<CloudFile> getFilesAdded() {
        return filesAdded;
    }

    public boolean hasFilesRemoved() {
        return !filesRemoved.isEmpty();
    }

    /**
     * Local files whose deletion reached the server in this sync.
     */
    public List<CloudFile> getFilesRemoved() {
        return filesRemoved;
    }

    @Override
    public String toString() {
        return "CloudSyncEvent{type=" + type + ", status=" + status + ", kvsToPut=" + kvsToPut.size()
                + ", kvsToRemove=" + kvsToRemove.size() + ", filesToAdd=" + filesToAdd.size()
                + ", filesToUpdate=" + filesToUpdate.size() + ", filesToRemove=" + filesToRemove.size() + "}";
    }
}
