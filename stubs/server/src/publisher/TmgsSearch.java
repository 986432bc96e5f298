/*
 * Stand-in for the TMGS search API (full-text search across the e-paper issues, the topic monitor's
 * folders): not rebuilt. An issue of places.json holds the articles of articles.json whose feed is
 * the issue's tags; a search finds those whose headline, title or text holds every word of the
 * phrase. Topic folders are kept in memory per account (the ssoId, else the appId).
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class TmgsSearch {
    private final NewsData data;
    private final Map<String, List<JsonObject>> folders = new HashMap<>();
    private int nextFolderId = 1;

    TmgsSearch(NewsData data) {
        this.data = data;
    }

    /** {response: {numFound, start, docs}, highlighting: {id: {title_highlight, ...}}, folders}: the page pageNum of numItemsPerPage hits. */
    JsonObject search(Map<String, String> q) throws IOException {
        List<String> phrases = new ArrayList<>();
        if (q.get("phrase") != null) phrases.add(q.get("phrase"));
        return hits(q, phrases);
    }

    /** The same for the phrases of the account's active folders. */
    JsonObject topicMonitor(Map<String, String> q) throws IOException {
        List<String> phrases = new ArrayList<>();
        for (JsonObject f : folders(q)) {
            if (f.get("active").getAsBoolean()) phrases.add(f.get("phrase").getAsString());
        }
        return hits(q, phrases);
    }

    /** The account's folders [{id, appId, ssoId, phrase, cleanPhrase, title, active, created}]. */
    synchronized JsonArray list(Map<String, String> q) {
        JsonArray a = new JsonArray();
        folders(q).forEach(a::add);
        return a;
    }

    synchronized JsonArray add(Map<String, String> q) {
        String phrase = q.get("phrase");
        if (phrase != null && !phrase.trim().isEmpty()
                && folders(q).stream().noneMatch(f -> f.get("phrase").getAsString().equalsIgnoreCase(phrase.trim()))) {
            JsonObject f = new JsonObject();
            f.addProperty("id", "tm" + nextFolderId++);
            f.addProperty("appId", q.get("appId"));
            f.addProperty("ssoId", q.get("ssoId"));
            f.addProperty("phrase", phrase.trim());
            f.addProperty("cleanPhrase", phrase.trim());
            f.addProperty("title", phrase.trim());
            f.addProperty("active", true);
            f.addProperty("created", System.currentTimeMillis());
            folders(q).add(f);
        }
        return list(q);
    }

    synchronized JsonArray delete(Map<String, String> q) {
        folders(q).removeIf(f -> f.get("id").getAsString().equals(q.get("folderId")));
        return list(q);
    }

    private synchronized List<JsonObject> folders(Map<String, String> q) {
        String id = q.get("ssoId") != null && !q.get("ssoId").isEmpty() ? q.get("ssoId") : q.get("appId");
        return folders.computeIfAbsent(String.valueOf(id), k -> new ArrayList<>());
    }

    private JsonObject hits(Map<String, String> q, List<String> phrases) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        List<String> places = q.get("pdfPlacesIds") == null ? null : Arrays.asList(q.get("pdfPlacesIds").split(","));
        JsonArray articles = data.json("articles.json").getAsJsonArray();
        List<JsonObject> issues = new ArrayList<>();
        collectIssues(data.json("places.json").getAsJsonArray(), issues);
        issues.sort(Comparator.comparingLong((JsonObject i) -> i.get("release_date_full_ts").getAsLong()).reversed());
        JsonArray docs = new JsonArray();
        JsonObject highlighting = new JsonObject();
        int found = 0;
        int size = Integer.parseInt(q.getOrDefault("numItemsPerPage", "20"));
        int start = Integer.parseInt(q.getOrDefault("pageNum", "0")) * size;
        for (JsonObject issue : issues) {
            String released = day.format(new Date(issue.get("release_date_full_ts").getAsLong() * 1000));
            if ((q.get("dateStart") != null && released.compareTo(q.get("dateStart")) < 0)
                    || (q.get("dateEnd") != null && released.compareTo(q.get("dateEnd")) > 0)
                    || (places != null && !places.contains(issue.get("groupId").getAsString()) && !places.contains(issue.get("parentId").getAsString()))
                    || (q.get("docType") != null && !q.get("docType").equals(issue.get("filetype").getAsString()))) {
                continue;
            }
            for (JsonElement e : articles) {
                JsonObject a = e.getAsJsonObject();
                String text = a.get("headline").getAsString() + " " + a.get("title").getAsString() + " " + a.get("text").getAsString();
                if (!issue.has("tags") || !issue.get("tags").getAsString().equals(a.get("feed").getAsString())
                        || phrases.stream().noneMatch(p -> matches(text, p)) || found++ < start || docs.size() >= size) {
                    continue;
                }
                String id = issue.get("id").getAsString() + "-" + a.get("articleGuid").getAsString();
                JsonObject doc = new JsonObject();
                doc.addProperty("id", id);
                doc.addProperty("document_id", issue.get("id").getAsInt());
                doc.addProperty("pdf_place_id", issue.get("groupId").getAsInt());
                doc.addProperty("release_date", released + "T00:00:00Z");
                doc.addProperty("article_id", a.get("articleGuid").getAsString());
                doc.addProperty("section_id", a.get("feed").getAsString());
                docs.add(doc);
                JsonObject h = new JsonObject();
                h.add("title_highlight", one(highlight(a.get("title").getAsString(), phrases)));
                h.add("subtitle_highlight", one(highlight(a.get("headline").getAsString(), phrases)));
                h.add("body_highlight", one(highlight(a.get("text").getAsString(), phrases)));
                JsonArray images = new JsonArray();
                a.getAsJsonArray("images").forEach(i -> images.add(i.getAsJsonObject().get("imageUrl")));
                h.add("image_src", images);
                highlighting.add(id, h);
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("numFound", found);
        response.addProperty("start", start);
        response.add("docs", docs);
        JsonObject o = new JsonObject();
        o.add("response", response);
        o.add("highlighting", highlighting);
        o.add("folders", list(q));
        return o;
    }

    private static void collectIssues(JsonArray groups, List<JsonObject> into) {
        for (JsonElement g : groups) {
            for (JsonElement d : g.getAsJsonObject().getAsJsonArray("documents")) {
                if (d.getAsJsonObject().get("hidden").getAsInt() == 0) into.add(d.getAsJsonObject());
            }
            if (g.getAsJsonObject().has("children")) collectIssues(g.getAsJsonObject().getAsJsonArray("children"), into);
        }
    }

    private static boolean matches(String text, String phrase) {
        String t = text.toLowerCase(Locale.GERMAN);
        return phrase.trim().length() > 0 && Arrays.stream(phrase.toLowerCase(Locale.GERMAN).trim().split("\\s+")).allMatch(t::contains);
    }

    /** The text with each word of the phrases that it holds in <em>. */
    private static String highlight(String text, List<String> phrases) {
        for (String p : phrases) {
            for (String w : p.trim().split("\\s+")) {
                if (!w.isEmpty()) text = text.replaceAll("(?iu)(" + java.util.regex.Pattern.quote(w) + ")", "<em>$1</em>");
            }
        }
        return text;
    }

    private static JsonArray one(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }
}
