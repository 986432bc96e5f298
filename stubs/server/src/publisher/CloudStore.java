/*
 * Stand-in for the cloud key-value and file store behind the app's bookmarks and last-read pages
 * (the config's PITCService and PITCContentUrl): not rebuilt, kept in memory for the server's
 * lifetime. Each account's store is named by the request's ssoId, or its appId when there is none;
 * its files are served under the content folder md5(id + the app's appKey), as the app names it.
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

final class CloudStore {
    /** The app's settings' appKey, which salts the content folder names. */
    static final String SALT = "newsapp-key";

    private static final class StoredFile {
        byte[] data;
        JsonObject metadata;
        String lastModified;
    }

    private static final class Store {
        final Map<String, String> kvs = new LinkedHashMap<>();
        final Map<String, StoredFile> files = new LinkedHashMap<>();
    }

    private final Map<String, Store> stores = new HashMap<>();

    private Store store(Map<String, String> q) {
        String id = q.get("ssoId") != null && !q.get("ssoId").isEmpty() ? q.get("ssoId") : q.get("appId");
        return stores.computeIfAbsent(id, k -> new Store());
    }

    /** kvstore: a POST's form "put" ({key: value}) and "remove" ([key]) change the store; the answer holds its key values. */
    synchronized JsonObject kvstore(Map<String, String> q) {
        Store s = store(q);
        if (q.get("put") != null) {
            JsonParser.parseString(q.get("put")).getAsJsonObject().entrySet()
                    .forEach(e -> s.kvs.put(e.getKey(), e.getValue().getAsString()));
        }
        if (q.get("remove") != null) {
            JsonParser.parseString(q.get("remove")).getAsJsonArray().forEach(k -> s.kvs.remove(k.getAsString()));
        }
        JsonObject o = ok();
        o.add("kvs", NewsData.GSON.toJsonTree(s.kvs));
        return o;
    }

    synchronized JsonObject add(Map<String, String> q, byte[] data) {
        if (q.get("name") == null || data == null) return error("name and file required");
        StoredFile f = new StoredFile();
        f.data = data;
        f.metadata = q.get("metadata") == null ? new JsonObject() : JsonParser.parseString(q.get("metadata")).getAsJsonObject();
        f.lastModified = now();
        store(q).files.put(q.get("name"), f);
        JsonObject o = ok();
        o.addProperty("lastModified", f.lastModified);
        return o;
    }

    synchronized JsonObject del(Map<String, String> q) {
        return store(q).files.remove(String.valueOf(q.get("name"))) == null ? error("no such file") : ok();
    }

    /** After a login: the app id's key values and files join the SSO id's store, the device's replacing equal keys. */
    synchronized JsonObject merge(Map<String, String> q) {
        if (q.get("appId") == null || q.get("ssoId") == null) return error("appId and ssoId required");
        Store from = stores.remove(q.get("appId"));
        if (from != null) {
            Store to = store(q);
            to.kvs.putAll(from.kvs);
            to.files.putAll(from.files);
        }
        return ok();
    }

    /** "<folder>/index.json" ({files: [{name, lastModified, metadata}]}) or "<folder>/<name>"; null when absent. */
    synchronized byte[] content(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) return null;
        for (Map.Entry<String, Store> e : stores.entrySet()) {
            if (!NewsData.checksum(e.getKey() + SALT).equals(path.substring(0, slash))) continue;
            String name = path.substring(slash + 1);
            if (!name.equals("index.json")) {
                StoredFile f = e.getValue().files.get(name);
                return f == null ? null : f.data;
            }
            JsonArray list = new JsonArray();
            e.getValue().files.forEach((n, f) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", n);
                entry.addProperty("lastModified", f.lastModified);
                entry.add("metadata", f.metadata);
                list.add(entry);
            });
            JsonObject o = new JsonObject();
            o.add("files", list);
            return NewsData.GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The content of the multipart/form-data part with that name, or null. */
    static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf(boundary, at + boundary.length());
            int start = text.indexOf("\r\n\r\n", at);
            if (next < 0 || start < 0 || start > next) return null;
            if (text.substring(at, start).contains("name=\"" + name + "\"")) {
                return text.substring(start + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            at = next;
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "OK");
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "ERROR");
        o.addProperty("error", message);
        return o;
    }
}
