/*
 * Stand-in for the publisher backend's content side (config, categories, feeds, articles, e-paper
 * places, web pages): not rebuilt, but computed on each request from the data files in
 * stubs/server/data, with {{base}} replaced by the server's own base URL.
 */
package publisher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class NewsData {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dir;
    private final String baseUrl;
    private final String pushUrl;
    /** Data files a test has put in place of those in dir. */
    private final Map<String, String> given = new java.util.concurrent.ConcurrentHashMap<>();

    NewsData(Path dir, String baseUrl, String pushUrl) {
        this.dir = dir;
        this.baseUrl = baseUrl;
        this.pushUrl = pushUrl;
    }

    Path dir() {
        return dir;
    }

    private String read(String name) throws IOException {
        String text = given.containsKey(name) ? given.get(name) : Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
        return text.replace("{{base}}", baseUrl).replace("{{push}}", pushUrl);
    }

    /** Puts a data file's text in place of the file (null: the file again). */
    void put(String name, String text) {
        if (text == null) given.remove(name);
        else given.put(name, text);
    }

    JsonElement json(String name) throws IOException {
        return JsonParser.parseString(read(name));
    }

    /** The array of configs per appId; the places update time comes from the places file. */
    JsonArray config(String minVersion) throws IOException {
        JsonArray configs = json("config.json").getAsJsonArray();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String placesUpdate = gmt.format(new Date(Math.max(Files.getLastModifiedTime(dir.resolve("places.json")).toMillis(),
                Files.getLastModifiedTime(dir.resolve("epaper.json")).toMillis())));
        for (JsonElement e : configs) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("pubPdfPlacesJSONZIP")) c.addProperty("pdfPlacesJSONUpdate", placesUpdate);
            if (minVersion != null && c.has("minAndroidAppVersion")) {
                c.addProperty("minAndroidAppVersion", minVersion);
                JsonObject settings = c.has("settings") ? c.getAsJsonObject("settings") : new JsonObject();
                JsonObject android = settings.has("Android") ? settings.getAsJsonObject("Android") : new JsonObject();
                JsonObject byLocale = new JsonObject();
                byLocale.addProperty("default", minVersion);
                android.add("minVersion", byLocale);
                settings.add("Android", android);
                c.add("settings", settings);
            }
        }
        return configs;
    }

    /** category.json with each category's and feed's lastCheckSum computed from its articles. */
    JsonObject categories() throws IOException {
        JsonObject root = json("categories.json").getAsJsonObject();
        List<JsonObject> articles = articles();
        Map<String, String> feedCategory = feedCategories(root);
        for (JsonElement c : root.getAsJsonArray("categoryJsonFeedDTOS")) {
            JsonObject cat = c.getAsJsonObject();
            String key = cat.get("categoryKey").getAsString();
            cat.addProperty("lastCheckSum", feed(articles, feedCategory, null, key).get("lastCheckSum").getAsString());
            for (JsonElement f : cat.getAsJsonArray("feeds")) {
                JsonObject feed = f.getAsJsonObject();
                Set<String> ids = Set.of(feed.get("id").getAsString());
                feed.addProperty("lastCheckSum", feed(articles, feedCategory, ids, key).get("lastCheckSum").getAsString());
            }
        }
        return root;
    }

    /** Articles of the given feed ids (null: any) within the given category key (null: any). */
    JsonObject feed(Set<String> feedIds, String categoryKey) throws IOException {
        return feed(articles(), feedCategories(json("categories.json").getAsJsonObject()), feedIds, categoryKey);
    }

    private static JsonObject feed(List<JsonObject> all, Map<String, String> feedCategory, Set<String> feedIds,
                                   String categoryKey) {
        JsonArray out = new JsonArray();
        all.stream()
                .filter(a -> feedIds == null || feedIds.contains(a.get("feed").getAsString()))
                .filter(a -> categoryKey == null || categoryKey.equals(feedCategory.get(a.get("feed").getAsString())))
                .sorted(Comparator.comparing((JsonObject a) -> a.get("pubDate").getAsString()).reversed())
                .forEach(a -> out.add(published(a)));
        JsonObject o = new JsonObject();
        o.addProperty("lastCheckSum", checksum(GSON.toJson(out)));
        o.add("articles", out);
        return o;
    }

    JsonObject article(String guid) throws IOException {
        JsonObject o = new JsonObject();
        JsonObject a = findArticle(guid);
        o.addProperty("foundArticle", a != null);
        if (a != null) o.add("feedArticle", published(a));
        return o;
    }

    /** The config's companyId, the one company whose issue files are served. */
    int companyId() throws IOException {
        for (JsonElement e : json("config.json").getAsJsonArray()) {
            if (e.getAsJsonObject().has("companyId")) return e.getAsJsonObject().get("companyId").getAsInt();
        }
        return -1;
    }

    /** The places JSON array as the first (only) entry of a ZIP. */
    byte[] placesZip(JsonArray places) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pdfplaces.json"));
            zip.write(GSON.toJson(places).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The article's web page from web/article.html, carrying its guid in a meta tag; null if unknown. */
    byte[] articlePage(String guid) throws IOException {
        JsonObject a = findArticle(guid);
        if (a == null) return null;
        String page = read("web/article.html").replace("{{paid}}", a.get("paid").getAsBoolean() ? " (Plus-Artikel)" : "");
        for (String k : new String[]{"guid", "headline", "title", "placemark", "pubDate", "text"}) {
            page = page.replace("{{" + k + "}}", escape(a.get(k.equals("guid") ? "articleGuid" : k).getAsString()));
        }
        return page.getBytes(StandardCharsets.UTF_8);
    }

    byte[] webPage(String name) throws IOException {
        if (name.contains("..") || name.contains("/") || name.equals("article.html")) return null;
        Path p = dir.resolve("web").resolve(name.endsWith(".html") ? name : name + ".html");
        return Files.isRegularFile(p) ? read("web/" + p.getFileName()).getBytes(StandardCharsets.UTF_8) : null;
    }

    /** A plain coloured placeholder picture, its colour derived from the path. */
    byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.35f, 0.85f)));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private List<JsonObject> articles() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : json("articles.json").getAsJsonArray()) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject findArticle(String guid) throws IOException {
        for (JsonObject a : articles()) {
            if (a.get("articleGuid").getAsString().equals(guid)) return a;
        }
        return null;
    }

    private static Map<String, String> feedCategories(JsonObject categories) {
        Map<String, String> m = new HashMap<>();
        for (JsonElement c : categories.getAsJsonArray("categoryJsonFeedDTOS")) {
            for (JsonElement f : c.getAsJsonObject().getAsJsonArray("feeds")) {
                JsonObject feed = f.getAsJsonObject();
                m.put(feed.get("id").getAsString(), feed.get("categoryKey").getAsString());
            }
        }
        return m;
    }

    // The article as the feed API sends it: without the data file's own "feed" and "text" fields.
    private static JsonObject published(JsonObject a) {
        JsonObject copy = a.deepCopy();
        copy.remove("feed");
        copy.remove("text");
        return copy;
    }

    static String checksum(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
