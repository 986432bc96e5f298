/*
 * Stand-in for the publisher backend's payment service (payments list, purchase registration,
 * coupon check, trial subscription) and its SSO login (login form, validity check): not rebuilt.
 * Answers are computed from the data files payments.json, store.json, coupons.json, logins.json
 * and places.json and from the request. A payment that a request registers goes into the
 * payments data in memory (see NewsData.put), the file stays as it is. The shipped files hold no
 * payment, no store order and no coupon, and their login grants no access, so every answer is
 * unpaid until a test puts its own data in place.
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

final class Payments {
    private final NewsData data;
    /** SSO tokens handed out, with their login. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Payments(NewsData data) {
        this.data = data;
    }

    /** paymentsList: the udid's payments in payments.json. */
    synchronized JsonObject list(String udid) throws IOException {
        JsonObject o = status("ok");
        o.add("payments", payments(udid));
        return o;
    }

    /**
     * couponCheck: notexists, notvalidyet (before its validFrom), notvalidforapp (another
     * application_id than its app) or ok with an order id; ok registers the coupon's payment once.
     */
    synchronized JsonObject coupon(String udid, String code, String application) throws IOException {
        JsonObject c = find(data.json("coupons.json").getAsJsonArray(), "code", code);
        String status = c == null ? "notexists"
                : today().compareTo(c.get("validFrom").getAsString()) < 0 ? "notvalidyet"
                : c.has("app") && !c.get("app").getAsString().equals(application) ? "notvalidforapp" : "ok";
        JsonObject o = status(status);
        if (status.equals("ok")) {
            String orderId = "coupon-" + code;
            if (find(payments(udid), "orderId", orderId) == null) {
                register(udid, c.get("groupID").getAsInt(), -1, "COUPON-" + code, c.get("days").getAsInt(), today(), "coupon", orderId, null, null);
            }
            o.addProperty("orderId", orderId);
        }
        return o;
    }

    /**
     * paymentsBuyV2: registers a store purchase that store.json confirms (order id and store
     * product), or a trial (product "probeAbo.*") the udid has not had yet. Answers
     * [{status, currentDate, startDate, days, orderId, payments}]; an unconfirmed purchase gets
     * notverified, a second trial used.
     */
    synchronized JsonArray buy(Map<String, String> q) throws IOException {
        String udid = q.get("udid"), product = q.get("product_id"), order = q.get("transactionId");
        boolean trial = product != null && product.startsWith("probeAbo.");
        JsonObject storeOrder = find(data.json("store.json").getAsJsonArray(), "orderId", order);
        boolean confirmed = trial ? !hadTrial(udid)
                : storeOrder != null && storeOrder.get("productId").getAsString().equalsIgnoreCase(q.get("originalStoreProduct"));
        JsonObject o = status(confirmed ? "ok" : trial ? "used" : "notverified");
        if (confirmed) {
            String date = q.getOrDefault("date", today());
            int days = Integer.parseInt(q.get("days"));
            register(udid, Integer.parseInt(q.get("pdf_place_id")), Integer.parseInt(q.get("pdf_document_id")), product, days,
                    date, "android", order, q.get("gpToken"), q.get("originalStoreProduct"));
            o.addProperty("startDate", date);
            o.addProperty("days", days);
            o.addProperty("orderId", order);
            o.add("payments", payments(udid));
        }
        JsonArray answer = new JsonArray();
        answer.add(o);
        return answer;
    }

    /** paymentsProbeAbo: ok while the group offers that trial product and the udid had no trial yet. */
    synchronized JsonObject probeAbo(String udid, String product, String groupId) throws IOException {
        return status(!offers(data.json("places.json").getAsJsonArray(), groupId, product) ? "notavailable"
                : hadTrial(udid) ? "used" : "ok");
    }

    /**
     * The login form's post: a login of logins.json goes on to the config's redirectUrl with its
     * user, a new token and the hash of both; null for a wrong user or password.
     */
    synchronized String login(String user, String password) throws IOException {
        JsonObject l = find(data.json("logins.json").getAsJsonArray(), "user", user);
        if (l == null || !l.get("password").getAsString().equals(password)) return null;
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        tokens.put(token, user);
        String redirect = null;
        for (JsonElement c : data.json("config.json").getAsJsonArray()) {
            if (c.getAsJsonObject().has("redirectUrl")) redirect = c.getAsJsonObject().get("redirectUrl").getAsString();
        }
        return redirect + "?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&token=" + token
                + "&hash=" + NewsData.checksum(user + ":" + token);
    }

    /** ssoCheckUrl: ok with the login's access while token and hash are the ones handed out, else invalid. */
    synchronized JsonObject check(String hash, String login, String token) throws IOException {
        JsonObject l = find(data.json("logins.json").getAsJsonArray(), "user", login);
        boolean valid = l != null && login.equals(tokens.get(token)) && NewsData.checksum(login + ":" + token).equals(hash);
        JsonObject o = status(valid ? "ok" : "invalid");
        o.addProperty("access", valid && l.get("access").getAsBoolean());
        return o;
    }

    private JsonArray payments(String udid) throws IOException {
        JsonElement given = data.json("payments.json").getAsJsonObject().get(udid);
        return given == null ? new JsonArray() : given.getAsJsonArray();
    }

    private void register(String udid, int groupId, int issueId, String productId, int days, String date, String sys,
                          String orderId, String gpToken, String storeProductId) throws IOException {
        JsonObject product = new JsonObject();
        product.addProperty("productId", productId);
        product.addProperty("subscriptionPeriod", days);
        JsonObject purchase = new JsonObject();
        purchase.addProperty("date", date);
        purchase.addProperty("days", days);
        purchase.addProperty("sys", sys);
        purchase.addProperty("orderId", orderId);
        purchase.addProperty("transactionId", orderId);
        purchase.addProperty("gpToken", gpToken);
        purchase.addProperty("originalStoreProductId", storeProductId);
        JsonArray purchases = new JsonArray();
        purchases.add(purchase);
        JsonObject payment = new JsonObject();
        payment.addProperty("groupID", groupId);
        payment.addProperty("issueID", issueId);
        payment.add("product", product);
        payment.add("purchases", purchases);
        JsonObject all = data.json("payments.json").getAsJsonObject();
        if (!all.has(udid)) all.add(udid, new JsonArray());
        all.getAsJsonArray(udid).add(payment);
        data.put("payments.json", NewsData.GSON.toJson(all));
    }

    private boolean hadTrial(String udid) throws IOException {
        for (JsonElement p : payments(udid)) {
            if (p.getAsJsonObject().getAsJsonObject("product").get("productId").getAsString().startsWith("probeAbo.")) return true;
        }
        return false;
    }

    /** Whether the group (or a child group) of that id lists the product. */
    private static boolean offers(JsonArray groups, String groupId, String product) {
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("id").getAsString().equals(groupId) && find(g.getAsJsonArray("products"), "productId", product) != null) return true;
            if (g.has("children") && offers(g.getAsJsonArray("children"), groupId, product)) return true;
        }
        return false;
    }

    /** The first object of the array (payments: or one of its purchases) whose key has that value. */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return o;
            if (o.has("purchases") && find(o.getAsJsonArray("purchases"), key, value) != null) return o;
        }
        return null;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("currentDate", today());
        return o;
    }

    /** Today in GMT, as the app's payment dates are read. */
    private static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }
}
