/*
 * Part of the publisher stand-in: the files of the e-paper issues, made on each request from
 * data/epaper.json (the pages' texts and sizes, media, crossword) by PdfWriter. An issue is served
 * whole (the places' "issue_zip") or page by page ("<name>.<n>.zip"); see stubs/server/README.md
 * for what each archive holds. The bytes depend only on the data, so HTTP Range requests can
 * resume a download.
 */
package publisher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class EpaperData {
    static final int PAGE_W = 420, PAGE_H = 595;
    private static final Pattern FILE = Pattern.compile("issue_(\\d+)(?:\\.(\\d+))?\\.zip");

    private final NewsData news;

    EpaperData(NewsData news) {
        this.news = news;
    }

    JsonObject issues() throws IOException {
        return news.json("epaper.json").getAsJsonObject();
    }

    /** The places with each described issue's "pages", "hasMedia" and "pdf_size" (its whole archive). */
    JsonArray places() throws IOException {
        JsonArray places = news.json("places.json").getAsJsonArray();
        JsonObject issues = issues();
        for (JsonElement g : places) complete(g.getAsJsonObject(), issues);
        return places;
    }

    private void complete(JsonObject group, JsonObject issues) throws IOException {
        for (JsonElement d : group.getAsJsonArray("documents")) {
            JsonObject doc = d.getAsJsonObject();
            JsonObject issue = issues.getAsJsonObject(doc.get("id").getAsString());
            if (issue == null) continue;
            doc.addProperty("pages", issue.getAsJsonArray("pages").size());
            doc.addProperty("hasMedia", issue.has("media") || issue.has("crossword"));
            doc.addProperty("pdf_size", archive(doc.get("id").getAsInt(), 0).length);
        }
        if (group.has("children")) {
            for (JsonElement c : group.getAsJsonArray("children")) complete(c.getAsJsonObject(), issues);
        }
    }

    /**
     * The archive of a files path ".../company/<c>/pdfplace/<group>/files/<id>/<name>": name
     * "issue_<id>.zip" is the whole issue, "issue_<id>.<n>.zip" page n. Null unless the company is
     * the config's, the issue is described and in that group, and the page exists.
     */
    byte[] file(int companyId, int company, int group, int id, String name) throws IOException {
        Matcher m = FILE.matcher(name);
        if (company != companyId || !m.matches() || Integer.parseInt(m.group(1)) != id || groupOf(places(), id) != group) return null;
        return archive(id, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
    }

    private static int groupOf(JsonArray groups, int id) {
        for (JsonElement g : groups) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement d : group.getAsJsonArray("documents")) {
                if (d.getAsJsonObject().get("id").getAsInt() == id) return group.get("id").getAsInt();
            }
            int child = group.has("children") ? groupOf(group.getAsJsonArray("children"), id) : -1;
            if (child >= 0) return child;
        }
        return -1;
    }

    /**
     * page 0: the whole issue (a PDF issue as one PDF with its media in a nested media.zip); page n:
     * that page, and page 1 also carries the page map, the media and the HTML issue's index.
     */
    byte[] archive(int id, int page) throws IOException {
        JsonObject issue = issues().getAsJsonObject(String.valueOf(id));
        if (issue == null) return null;
        JsonArray pages = issue.getAsJsonArray("pages");
        if (page < 0 || page > pages.size()) return null;
        boolean html = issue.has("html");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, byte[]> media = mediaFiles(id, issue);
        if (page == 1 || (page == 0 && html)) {
            entries.put("PagesMap.json", NewsData.GSON.toJson(pagesMap(pages)).getBytes(StandardCharsets.UTF_8));
            if (html) entries.put("index.html", index(id, issue));
        }
        if (page == 0 && !html) {
            List<PdfWriter.Page> all = new ArrayList<>();
            for (int n = 1; n <= pages.size(); n++) all.add(page(issue, n));
            entries.put(id + ".pdf", PdfWriter.write(all));
            if (!media.isEmpty()) entries.put("media.zip", zip(media));
        } else {
            for (int n = page == 0 ? 1 : page; n <= (page == 0 ? pages.size() : page); n++) {
                entries.put(id + "." + n + ".pdf", PdfWriter.write(List.of(page(issue, n))));
                if (html) entries.put(id + "." + n + ".html", htmlPage(id, issue, n));
            }
            if (page <= 1) entries.putAll(media);
        }
        return zip(entries);
    }

    /** The raw page indices whose text holds the query (case-insensitive), with the page's title. */
    JsonObject search(int id, String query) throws IOException {
        JsonObject result = new JsonObject();
        JsonArray hits = new JsonArray();
        JsonObject issue = issues().getAsJsonObject(String.valueOf(id));
        JsonArray pages = issue == null ? new JsonArray() : issue.getAsJsonArray("pages");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.GERMAN);
        for (int i = 0; i < pages.size() && !q.isEmpty(); i++) {
            JsonObject p = pages.get(i).getAsJsonObject();
            String text = str(p, "section") + " " + str(p, "title") + " " + str(p, "text");
            if (text.toLowerCase(Locale.GERMAN).contains(q)) {
                JsonObject hit = new JsonObject();
                hit.addProperty("page", i);
                hit.addProperty("title", str(p, "title"));
                hits.add(hit);
            }
        }
        result.add("hits", hits);
        return result;
    }

    // One entry per page: tall pages count one real page number, wide ones (spreads) two.
    private static JsonObject pagesMap(JsonArray pages) {
        JsonObject map = new JsonObject();
        int real = 1;
        for (int i = 0; i < pages.size(); i++) {
            boolean wide = pages.get(i).getAsJsonObject().has("wide");
            JsonObject p = new JsonObject();
            p.addProperty("PageNumber", i + 1);
            p.addProperty("RealPageNumber", real);
            p.addProperty("DoublePage", wide);
            p.addProperty("Box", "{{0, 0}, {" + (wide ? 2 * PAGE_W : PAGE_W) + "," + PAGE_H + "}}");
            real += wide ? 2 : 1;
            map.add(String.valueOf(i + 1), p);
        }
        return map;
    }

    // Page n (1-based): the issue's colour band and name, section, title, a picture box, the text,
    // the media's places and the crossword grid, and the page number.
    private PdfWriter.Page page(JsonObject issue, int n) {
        JsonObject p = issue.getAsJsonArray("pages").get(n - 1).getAsJsonObject();
        int w = p.has("wide") ? 2 * PAGE_W : PAGE_W;
        int color = Integer.parseInt(str(issue, "color").isEmpty() ? "1f4e8c" : str(issue, "color"), 16);
        PdfWriter.Page page = new PdfWriter.Page(w, PAGE_H);
        page.rect(0, 0, w, 44, color, -1).text(18, 29, 16, true, 0xffffff, str(issue, "name"))
                .text(w - 150, 29, 10, false, 0xffffff, str(p, "section"));
        float y = page.paragraph(18, 78, w - 36, 20, true, 0x111111, str(p, "title")) + 6;
        page.rect(18, y, w - 36, 120, 0xdfe6ee, 0x8899aa).text(w / 2f - 20, y + 64, 10, false, 0x667788, "Foto");
        page.paragraph(18, y + 140, w - 36, 10, false, 0x222222, str(p, "text"));
        JsonArray items = mediaOf(issue, n);
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            JsonArray r = item.getAsJsonArray("rect");
            float x0 = r.get(0).getAsFloat() * w, y0 = r.get(1).getAsFloat() * PAGE_H;
            page.rect(x0, y0, r.get(2).getAsFloat() * w, r.get(3).getAsFloat() * PAGE_H, 0xfff3c4, 0xd09a00)
                    .text(x0 + 44, y0 + 14, 10, true, 0x6b4f00, str(item, "label"));
        }
        JsonObject cw = issue.getAsJsonObject("crossword");
        if (cw != null && cw.get("page").getAsInt() == n) {
            int cell = cw.get("cell").getAsInt(), x0 = cw.get("x").getAsInt(), y0 = cw.get("y").getAsInt();
            JsonArray rows = cw.getAsJsonArray("rows");
            page.rect(x0 - 4, y0 - 22, 200, 18, 0xffffff, -1).text(x0, y0 - 8, 12, true, 0x111111, "Kreuzworträtsel");
            for (int row = 0; row < rows.size(); row++) {
                String line = rows.get(row).getAsString();
                for (int col = 0; col < line.length(); col++) {
                    page.rect(x0 + col * cell, y0 + row * cell, cell, cell, line.charAt(col) == '#' ? 0x222222 : 0xffffff, 0x222222);
                }
            }
        }
        page.text(w / 2f - 16, PAGE_H - 14, 9, false, 0x555555, "Seite " + n);
        return page;
    }

    private static JsonArray mediaOf(JsonObject issue, int n) {
        JsonObject media = issue.getAsJsonObject("media");
        return media != null && media.has(String.valueOf(n)) ? media.getAsJsonArray(String.valueOf(n)) : new JsonArray();
    }

    // media.json (one array of items per raw page), the files the items name (pictures are plain
    // placeholders, other files come from the issue's "mediaFiles") and the crossword's object file.
    private Map<String, byte[]> mediaFiles(int id, JsonObject issue) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        int count = issue.getAsJsonArray("pages").size();
        if (issue.has("media")) {
            JsonArray all = new JsonArray();
            for (int n = 1; n <= count; n++) {
                JsonArray items = mediaOf(issue, n);
                all.add(items);
                for (JsonElement e : items) {
                    JsonObject item = e.getAsJsonObject();
                    List<JsonElement> names = new ArrayList<>();
                    if (item.has("file")) names.add(item.get("file"));
                    if (item.has("files")) item.getAsJsonArray("files").forEach(names::add);
                    for (JsonElement f : names) files.put(f.getAsString(), news.image("/media/" + id + "/" + f.getAsString()));
                }
            }
            files.put("media.json", NewsData.GSON.toJson(all).getBytes(StandardCharsets.UTF_8));
            if (issue.has("mediaFiles")) {
                for (Map.Entry<String, JsonElement> f : issue.getAsJsonObject("mediaFiles").entrySet()) {
                    files.put(f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        JsonObject cw = issue.getAsJsonObject("crossword");
        if (cw != null) {
            JsonArray objects = new JsonArray();
            objects.add(crossword(cw));
            files.put("interactiveObjects/" + cw.get("page").getAsInt() + ".json",
                    NewsData.GSON.toJson(objects).getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    // The grid as the app's crossword object: page size and bounds in points, one cell object per
    // position ("n" not editable, "e" editable), bounds in the same units.
    private static JsonObject crossword(JsonObject cw) {
        int cell = cw.get("cell").getAsInt(), x0 = cw.get("x").getAsInt(), y0 = cw.get("y").getAsInt();
        JsonArray rows = cw.getAsJsonArray("rows");
        int cols = rows.get(0).getAsString().length();
        JsonObject o = new JsonObject();
        o.addProperty("type", "CROSSWORD");
        JsonObject page = new JsonObject();
        page.addProperty("w", PAGE_W);
        page.addProperty("h", PAGE_H);
        o.add("page", page);
        o.add("b", box(x0, y0, x0 + cols * cell, y0 + rows.size() * cell));
        JsonObject spec = new JsonObject();
        spec.addProperty("type", "GENERIC");
        spec.addProperty("horizontalCellsCount", cols);
        spec.addProperty("verticalCellsCount", rows.size());
        JsonArray cells = new JsonArray();
        for (int r = 0; r < rows.size(); r++) {
            JsonArray line = new JsonArray();
            for (int c = 0; c < cols; c++) {
                JsonObject cellJson = new JsonObject();
                cellJson.addProperty("t", rows.get(r).getAsString().charAt(c) == '#' ? "n" : "e");
                cellJson.add("b", box(x0 + c * cell, y0 + r * cell, x0 + (c + 1) * cell, y0 + (r + 1) * cell));
                line.add(cellJson);
            }
            cells.add(line);
        }
        spec.add("cells", cells);
        o.add("specData", spec);
        return o;
    }

    private static JsonArray box(int l, int t, int r, int b) {
        JsonArray a = new JsonArray();
        a.add(l);
        a.add(t);
        a.add(r);
        a.add(b);
        return a;
    }

    // The HTML issue's table of contents: one link per page, in page order.
    private static byte[] index(int id, JsonObject issue) {
        StringBuilder b = new StringBuilder("<html><body><h1>").append(esc(str(issue, "name"))).append("</h1><ol>");
        JsonArray pages = issue.getAsJsonArray("pages");
        for (int n = 1; n <= pages.size(); n++) {
            b.append("<li><a href=\"").append(id).append('.').append(n).append(".html\">")
                    .append(esc(str(pages.get(n - 1).getAsJsonObject(), "title"))).append("</a></li>");
        }
        return b.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // One page of the HTML issue; "links" point to other pages of it.
    private static byte[] htmlPage(int id, JsonObject issue, int n) {
        JsonObject p = issue.getAsJsonArray("pages").get(n - 1).getAsJsonObject();
        StringBuilder b = new StringBuilder("<html><body><p><small>").append(esc(str(p, "section")))
                .append("</small></p><h1>").append(esc(str(p, "title"))).append("</h1><p>")
                .append(esc(str(p, "text"))).append("</p>");
        if (p.has("links")) {
            for (JsonElement l : p.getAsJsonArray("links")) {
                JsonObject link = l.getAsJsonObject();
                b.append("<p><a href=\"").append(id).append('.').append(link.get("page").getAsInt()).append(".html\">")
                        .append(esc(str(link, "label"))).append("</a></p>");
            }
        }
        return b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // Entries with a fixed time, so the same entries give the same bytes.
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(946684800000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
