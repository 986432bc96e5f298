/*
 * Stand-in for the publisher backend's user-id service (app ids per device udid, SSO id and token,
 * reset flag, device registration): not rebuilt, kept in memory for the server's lifetime.
 */
package publisher;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

final class UserIds {
    private static final class User {
        String appId, ssoId, ssoToken;
        boolean resetFlag;
    }

    private final Map<String, User> byUdid = new HashMap<>();
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAppId = 100001;

    /**
     * The udid's app id; a new udid gets a new id (new=1), or takes over the id of a known
     * old_udid. A pending reset flag gives a new app id and token (reset=1).
     */
    synchronized JsonObject getAppId(String udid, String ssoId, String oldUdid) {
        if (udid == null || udid.isEmpty()) return error("udid missing");
        User u = byUdid.get(udid);
        boolean isNew = false, reset = false;
        if (u == null && oldUdid != null && byUdid.containsKey(oldUdid)) {
            u = byUdid.remove(oldUdid);
            byUdid.put(udid, u);
        }
        if (u == null) {
            u = new User();
            // a device's user has an SSO id once logged in (login), or when the app names one
            u.ssoId = ssoId != null && !ssoId.isEmpty() ? ssoId : null;
            renew(u);
            byUdid.put(udid, u);
            isNew = true;
        } else if (u.resetFlag) {
            renew(u);
            u.resetFlag = false;
            reset = true;
        }
        return answer(u, isNew, reset);
    }

    synchronized JsonObject resetAppId(String udid) {
        User u = byUdid.get(udid);
        if (u == null) return error("unknown udid");
        renew(u);
        return answer(u, false, true);
    }

    /** The SSO's part of a login on the device: its user gets the SSO id, which the next getAppId answers. */
    synchronized void login(String udid, String ssoId) {
        byUdid.get(udid).ssoId = ssoId;
    }

    synchronized JsonObject setResetFlag(String udid) {
        User u = byUdid.get(udid);
        if (u == null) return error("unknown udid");
        u.resetFlag = true;
        return ok();
    }

    /** Registers the device under an app id already handed out (to this or another udid). */
    synchronized JsonObject register(String udid, String appId) {
        if (udid == null || appId == null) return error("udid and appid required");
        User owner = byUdid.values().stream().filter(u -> u.appId.equals(appId)).findFirst().orElse(null);
        if (owner == null) return error("unknown appid");
        // The device joins that app id and its SSO pair: later getAppId calls for this udid return them.
        User u = byUdid.computeIfAbsent(udid, k -> new User());
        u.appId = owner.appId;
        u.ssoId = owner.ssoId;
        u.ssoToken = owner.ssoToken;
        devices.put(udid, appId);
        return ok();
    }

    synchronized JsonObject unregister(String udid, String appId) {
        if (udid == null || !devices.containsKey(udid) || (appId != null && !appId.equals(devices.get(udid)))) {
            return error("device not registered");
        }
        devices.remove(udid);
        return ok();
    }

    synchronized String appIdOf(String udid) {
        User u = byUdid.get(udid);
        return u == null ? null : u.appId;
    }

    JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private void renew(User u) {
        u.appId = String.valueOf(nextAppId++);
        u.ssoToken = String.format("%032x", new java.math.BigInteger(128, random));
    }

    private JsonObject answer(User u, boolean isNew, boolean reset) {
        JsonObject o = ok();
        o.addProperty("appId", u.appId);
        o.addProperty("p4pssoId", u.ssoId);
        o.addProperty("ssoToken", u.ssoToken);
        o.addProperty("new", isNew ? 1 : 0);
        o.addProperty("reset", reset ? 1 : 0);
        // The app reads this as Europe/Berlin local time.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        o.addProperty("currentDate", f.format(new Date()));
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("error", message);
        return o;
    }
}
