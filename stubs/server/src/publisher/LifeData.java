/*
 * Stand-in for the publisher's "life" API (the config's p4plifeApiUrl; not rebuilt): confirmations
 * of opened pushes, each device's server-side notification switches (/channels) and the in-app
 * messages with their confirmations. The messages and the switches' defaults come from
 * data/life.json; what the devices send is kept in memory while the server runs.
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class LifeData {
    private final NewsData data;
    private final Map<String, JsonObject> switches = new HashMap<>();
    private final Map<String, Set<String>> readMessages = new HashMap<>();
    private final List<String> confirmedPushes = new ArrayList<>();

    LifeData(NewsData data) {
        this.data = data;
    }

    /** POST /msg/pushmsg/confirm {applicationId, udid, trackId}: [{status}]; the track id is kept. */
    synchronized JsonArray confirmPush(Map<String, String> q) {
        if (empty(q.get("udid")) || empty(q.get("trackId"))) return answer(status("error", "udid and trackId required"));
        confirmedPushes.add(q.get("trackId"));
        return answer(status("ok", null));
    }

    synchronized List<String> confirmedPushes() {
        return new ArrayList<>(confirmedPushes);
    }

    /**
     * GET /channels?udid, or POST /channels {udid, application_id, channels: '{"inapp":0|1}'}, which
     * sets the switches that life.json knows: {status, application_id, currentDate, inapp, ...}.
     */
    synchronized JsonObject channels(Map<String, String> q, boolean post) throws IOException {
        String udid = q.get("udid");
        if (empty(udid)) return status("error", "udid missing");
        JsonObject defaults = life().getAsJsonObject("channels");
        JsonObject mine = switches.computeIfAbsent(udid, k -> defaults.deepCopy());
        if (post) {
            JsonObject given;
            try {
                given = JsonParser.parseString(q.getOrDefault("channels", "")).getAsJsonObject();
            } catch (RuntimeException e) {
                return status("error", "channels must be a JSON object");
            }
            for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                if (defaults.has(e.getKey())) mine.addProperty(e.getKey(), e.getValue().getAsInt() == 0 ? 0 : 1);
            }
        }
        JsonObject o = status("ok", null);
        o.addProperty("application_id", q.getOrDefault("application_id", ""));
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        o.addProperty("currentDate", day.format(new Date()));
        for (Map.Entry<String, JsonElement> e : mine.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    /** POST /msg/inappmsg/get {applicationId, udid}: [{status, messages}], the ones the device has not confirmed. */
    synchronized JsonArray messages(Map<String, String> q) throws IOException {
        if (empty(q.get("udid"))) return answer(status("error", "udid missing"));
        Set<String> read = readMessages.getOrDefault(q.get("udid"), Set.of());
        JsonArray list = new JsonArray();
        for (JsonElement m : life().getAsJsonArray("inappMessages")) {
            if (!read.contains(m.getAsJsonObject().get("id").getAsString())) list.add(m);
        }
        JsonObject o = status("ok", null);
        o.add("messages", list);
        return answer(o);
    }

    /** POST /msg/inappmsg/confirm {applicationId, udid, msgId}: [{status}]. */
    synchronized JsonArray confirmMessage(Map<String, String> q) throws IOException {
        String id = q.get("msgId");
        boolean known = false;
        for (JsonElement m : life().getAsJsonArray("inappMessages")) {
            known |= m.getAsJsonObject().get("id").getAsString().equals(id);
        }
        if (empty(q.get("udid")) || !known) return answer(status("error", "unknown message " + id));
        readMessages.computeIfAbsent(q.get("udid"), k -> new LinkedHashSet<>()).add(id);
        return answer(status("ok", null));
    }

    private JsonObject life() throws IOException {
        return data.json("life.json").getAsJsonObject();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject status(String status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private static JsonArray answer(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
