/*
 * Stand-in for the publisher's push server (not rebuilt): the app's push state per app id, the
 * registered tokens, and the push channels with each device's subscriptions. The channels are the
 * feeds of categories.json that name a pushChannelId. State lives in memory while the server runs.
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class PushData {
    private final NewsData data;
    private final Map<String, Boolean> pushState = new HashMap<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Set<String>> subscribed = new HashMap<>();

    PushData(NewsData data) {
        this.data = data;
    }

    /** <pushServerUrl>?opcode=register|setpushstateon|setpushstateoff|getpushstate&appid[&token]. */
    synchronized JsonObject mobile(Map<String, String> q) {
        String appId = q.getOrDefault("appid", "");
        JsonObject o = new JsonObject();
        switch (q.getOrDefault("opcode", "")) {
            case "register":
                if (q.get("token") == null || q.get("token").isEmpty()) {
                    o.addProperty("errorCode", "NO_TOKEN");
                    return o;
                }
                tokens.computeIfAbsent(appId, k -> new HashSet<>()).add(q.get("token"));
                break;
            case "setpushstateon": pushState.put(appId, true); break;
            case "setpushstateoff": pushState.put(appId, false); break;
            case "getpushstate": break;
            default:
                o.addProperty("errorCode", "UNKNOWN_OPCODE");
                return o;
        }
        o.addProperty("errorCode", "OK");
        o.addProperty("state", String.valueOf(pushState.getOrDefault(appId, true)));
        return o;
    }

    synchronized Set<String> tokens(String appId) {
        return new HashSet<>(tokens.getOrDefault(appId, Set.of()));
    }

    /** /directpush/puchannel?appid&udid[&opcode=bulksubscribe|subscribe|unsubscribe&channel]: [{id, name, subscribed}]. */
    synchronized JsonElement channels(Map<String, String> q) throws IOException {
        Map<String, String> all = channelNames();
        Set<String> mine = subscribed.computeIfAbsent(q.getOrDefault("udid", ""), k -> new HashSet<>());
        String opcode = q.get("opcode");
        Set<String> given = new HashSet<>(Arrays.asList(q.getOrDefault("channel", "").split(",")));
        given.retainAll(all.keySet());
        if ("bulksubscribe".equals(opcode)) {
            mine.clear();
            mine.addAll(given);
        } else if ("subscribe".equals(opcode)) {
            mine.addAll(given);
        } else if ("unsubscribe".equals(opcode)) {
            mine.removeAll(given);
        } else if (opcode != null) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", "UNKNOWN_OPCODE");
            return error;
        }
        JsonArray list = new JsonArray();
        all.forEach((id, name) -> {
            JsonObject ch = new JsonObject();
            ch.addProperty("id", id);
            ch.addProperty("name", name);
            ch.addProperty("subscribed", mine.contains(id));
            list.add(ch);
        });
        return list;
    }

    private Map<String, String> channelNames() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (JsonElement c : data.json("categories.json").getAsJsonObject().getAsJsonArray("categoryJsonFeedDTOS")) {
            for (JsonElement f : c.getAsJsonObject().getAsJsonArray("feeds")) {
                JsonObject feed = f.getAsJsonObject();
                String id = feed.has("pushChannelId") ? feed.get("pushChannelId").getAsString() : "";
                if (!id.isEmpty()) m.put(id, feed.get("title").getAsString());
            }
        }
        return m;
    }
}
