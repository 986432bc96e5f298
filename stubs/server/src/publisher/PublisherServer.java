/*
 * Stand-in for the publisher's backend (app config, news categories/feeds/articles, e-paper
 * places, user ids and device registration, the life API of push confirmations, notification
 * switches and in-app messages) and its push server. The backends themselves are not
 * rebuilt: this is a small HTTP server on the JDK's com.sun.net.httpserver that computes its
 * answers from the data files in stubs/server/data and from the request, with the push endpoints
 * on a TLS port of their own (the app asks for them over https), under a certificate for localhost
 * that it makes with the JDK's keytool. Tests start it in-process with start(port); standalone it
 * runs through main (see stubs/server/README.md).
 */
package publisher;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublisherServer {
    public static final int DEFAULT_PORT = 18080;
    /** The push server's TLS port, which the config's pushServerUrl names. */
    public static final int DEFAULT_PUSH_PORT = 18443;
    /** Password of the keystore that holds the push port's key and certificate. */
    public static final String KEYSTORE_PASSWORD = "publisher";
    /** Basic-auth user and password the app sends: its settings' clientSecret and refreshToken. */
    public static final String DEFAULT_USER = "newsapp-user";
    public static final String DEFAULT_PASSWORD = "newsapp-password";

    private final HttpServer http;
    private final HttpsServer push;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final NewsData data;
    private final UserIds users = new UserIds();
    private final PushData pushes;
    private final LifeData life;
    private final Payments payments;
    private final CloudStore cloud = new CloudStore();
    private final TmgsSearch tmgs;
    private final EpaperData epaper;
    private final String baseUrl;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String minVersion;
    private volatile boolean cdnDown;
    private volatile long dropAfter = -1;

    private PublisherServer(int port, int pushPort, String host, Path dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        push = HttpsServer.create(new InetSocketAddress(pushPort), 0);
        push.setHttpsConfigurator(new HttpsConfigurator(tls(host)));
        baseUrl = "http://" + host + ":" + http.getAddress().getPort() + "/";
        data = new NewsData(dataDir, baseUrl, "https://" + host + ":" + push.getAddress().getPort() + "/");
        pushes = new PushData(data);
        life = new LifeData(data);
        payments = new Payments(data);
        tmgs = new TmgsSearch(data);
        epaper = new EpaperData(data);
        http.createContext("/", this::handle);
        push.createContext("/push/", this::handle);
        http.setExecutor(executor);
        push.setExecutor(executor);
        http.start();
        push.start();
    }

    /**
     * Starts on the given port (0: any free port; then the push port is any free one too) with the
     * host, push port and data dir from the settings.
     */
    public static PublisherServer start(int port) throws IOException {
        int pushPort = port == 0 ? 0 : Integer.parseInt(setting("pushPort", String.valueOf(DEFAULT_PUSH_PORT)));
        return start(port, pushPort, setting("host", "localhost"), dataDir(null));
    }

    public static PublisherServer start(int port, int pushPort, String host, Path dataDir) throws IOException {
        return new PublisherServer(port, pushPort, host, dataDir);
    }

    /**
     * The push port's TLS context. Its key and certificate for the host are in the keystore that
     * the setting keystore names (default: publisher-tls.p12 in the temp dir), which keytool makes
     * at the first start. A client trusts the server with that file as its trust store.
     */
    private static SSLContext tls(String host) throws IOException {
        File file = new File(setting("keystore", new File(System.getProperty("java.io.tmpdir"), "publisher-tls.p12").getPath()));
        if (!file.isFile()) {
            keytool(file, host);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore " + file + " unusable", e);
        }
    }

    private static void keytool(File file, String host) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", host, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Port from --port, else system property publisher.port, else env PUBLISHER_PORT, else 18080. */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(opts.getOrDefault("port", setting("port", String.valueOf(DEFAULT_PORT))));
        int pushPort = Integer.parseInt(opts.getOrDefault("pushPort", setting("pushPort", String.valueOf(DEFAULT_PUSH_PORT))));
        PublisherServer s = start(port, pushPort, opts.getOrDefault("host", setting("host", "localhost")),
                dataDir(opts.get("data")));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Publisher stand-in serving " + s.data.dir() + " at " + s.baseUrl());
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        push.stop(0);
        executor.shutdownNow();
    }

    /** "http://host:port/", the value that replaces {{base}} in the data files. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Raises (or lowers) minAndroidAppVersion and settings.Android.minVersion; null: as in the data. */
    public void setMinVersion(String version) {
        minVersion = version;
    }

    /**
     * Puts a data file's text (with {{base}}) in place of the file in the data dir, e.g. a coupon
     * or payment a test needs; null: the file again.
     */
    public void putData(String name, String text) {
        data.put(name, text);
    }

    /** Switches the CDN's issue files off (503) or on again; the issue server's copies stay. */
    public void setCdnDown(boolean down) {
        cdnDown = down;
    }

    /** The next issue file answer breaks off after that many bytes of its body (-1: none). */
    public void dropNextIssueFileAfter(long bytes) {
        dropAfter = bytes;
    }

    /** The app id assigned to a udid, or null. */
    public String appIdOf(String udid) {
        return users.appIdOf(udid);
    }

    /** The push tokens registered for an app id. */
    public Set<String> pushTokensOf(String appId) {
        return pushes.tokens(appId);
    }

    /** The track ids of the opened pushes confirmed to the life API, in order. */
    public List<String> confirmedPushes() {
        return life.confirmedPushes();
    }

    /** A login at the SSO on the device of that udid: the next getAppId answers the SSO id. */
    public void login(String udid, String ssoId) {
        users.login(udid, ssoId);
    }

    /** "METHOD /path" of every request so far, with " bytes=N-" for a Range request. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static String setting(String name, String def) {
        String v = System.getProperty("publisher." + name);
        if (v == null) v = System.getenv("PUBLISHER_" + name.toUpperCase());
        return v == null || v.isEmpty() ? def : v;
    }

    private static Path dataDir(String given) {
        String d = given != null ? given : setting("data", null);
        if (d != null) return Paths.get(d);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            for (Path c : Arrays.asList(p.resolve("stubs/server/data"), p.resolve("data"))) {
                if (Files.isRegularFile(c.resolve("config.json"))) return c;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set publisher.data");
    }

    // Paths the app fetches with its authenticated client (P4PDataSource): they need Basic auth.
    private static boolean needsAuth(String path) {
        return path.startsWith("/p4p/") || path.startsWith("/payments/") || (path.startsWith("/rss/") && !path.equals("/rss/get_article"));
    }

    private boolean authorized(HttpExchange ex, String path) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return !needsAuth(path);
        String expected = Base64.getEncoder().encodeToString((DEFAULT_USER + ":" + DEFAULT_PASSWORD).getBytes(StandardCharsets.UTF_8));
        return h.trim().equals("Basic " + expected);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawSchemeSpecificPart().replaceFirst("\\?.*", "")
                    + (range == null ? "" : " " + range));
            Map<String, String> q = params(ex);
            if (!authorized(ex, path)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"publisher\"");
                sendJson(ex, 401, error("unauthorized"));
                return;
            }
            route(ex, path, q);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String udid = q.get("udid");
        if (path.startsWith("/push/") && !(ex instanceof HttpsExchange)) {
            sendJson(ex, 404, error("the push server answers on its https port"));
            return;
        }
        switch (path) {
            case "/p4p/appdata": sendJson(ex, 200, data.config(minVersion)); return;
            case "/p4p/pdfplaces.zip": send(ex, 200, "application/zip", data.placesZip(epaper.places())); return;
            case "/search/issue": sendJson(ex, 200, epaper.search(Integer.parseInt(q.getOrDefault("issueId", "-1")), q.get("q"))); return;
            case "/rss/category.json": sendJson(ex, 200, data.categories()); return;
            case "/rss/push.json": sendJson(ex, 200, data.json("push.json")); return;
            case "/rss/get_feed":
                if (q.get("feed_key") == null && q.get("category_key") == null) {
                    sendJson(ex, 400, error("feed_key or category_key required"));
                } else {
                    sendJson(ex, 200, data.feed(keys(q.get("feed_key")), q.get("category_key")));
                }
                return;
            case "/rss/get_article": sendJson(ex, 200, data.article(q.get("articleGUID"))); return;
            case "/userid/getAppId": sendJson(ex, 200, users.getAppId(udid, q.get("p4pssoId"), q.get("old_udid"))); return;
            case "/userid/resetAppId": sendJson(ex, 200, users.resetAppId(udid)); return;
            case "/userid/setResetFlag": sendJson(ex, 200, users.setResetFlag(udid)); return;
            case "/userid/registerDevice": sendJson(ex, 200, users.register(udid, q.get("appid"))); return;
            case "/userid/unregisterDevice": sendJson(ex, 200, users.unregister(udid, q.get("appid"))); return;
            case "/push/mobile": sendJson(ex, 200, pushes.mobile(q)); return;
            case "/push/directpush/puchannel": sendJson(ex, 200, pushes.channels(q)); return;
            case "/life/msg/pushmsg/confirm": sendJson(ex, 200, life.confirmPush(q)); return;
            case "/life/channels": sendJson(ex, 200, life.channels(q, "POST".equals(ex.getRequestMethod()))); return;
            case "/life/msg/inappmsg/get": sendJson(ex, 200, life.messages(q)); return;
            case "/life/msg/inappmsg/confirm": sendJson(ex, 200, life.confirmMessage(q)); return;
            case "/payments/list": sendJson(ex, 200, payments.list(udid)); return;
            case "/payments/coupon": sendJson(ex, 200, payments.coupon(udid, q.get("code"), q.get("application_id"))); return;
            case "/payments/buy": sendJson(ex, 200, payments.buy(q)); return;
            case "/payments/probeabo": sendJson(ex, 200, payments.probeAbo(udid, q.get("product_id"), q.get("pdf_place_id"))); return;
            case "/sso/check": sendJson(ex, 200, payments.check(q.get("h"), q.get("l"), q.get("t"))); return;
            case "/sso/login":
                String next = payments.login(q.get("user"), q.get("password"));
                if (next == null) break;
                ex.getResponseHeaders().set("Location", next);
                send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                return;
            case "/cloud/kvstore": sendJson(ex, 200, cloud.kvstore(q)); return;
            case "/cloud/add":
                byte[] file = CloudStore.part(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"), "file");
                sendJson(ex, 200, cloud.add(q, file));
                return;
            case "/cloud/del": sendJson(ex, 200, cloud.del(q)); return;
            case "/cloud/merge": sendJson(ex, 200, cloud.merge(q)); return;
            case "/tmgs/search": sendJson(ex, 200, tmgs.search(q)); return;
            case "/tmgs/topic_monitor_get": sendJson(ex, 200, tmgs.topicMonitor(q)); return;
            case "/tmgs/topic_monitor_list": sendJson(ex, 200, tmgs.list(q)); return;
            case "/tmgs/topic_monitor_add": sendJson(ex, 200, tmgs.add(q)); return;
            case "/tmgs/topic_monitor_delete": sendJson(ex, 200, tmgs.delete(q)); return;
            default:
        }
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        // Issue files, on the CDN (akamaiUrl) and on the issue server (base URL + "/pdf/...", which
        // the app asks for as "//pdf/...": the raw request path, as the URI parser would take "pdf"
        // for a host)
        Matcher files = ISSUE_FILE.matcher(ex.getRequestURI().getRawSchemeSpecificPart().replaceFirst("\\?.*", "").replaceAll("/{2,}", "/"));
        if (files.matches()) {
            issueFile(ex, files);
            return;
        }
        if (path.startsWith("/articles/") && path.endsWith(".html")) {
            body = data.articlePage(path.substring(10, path.length() - 5));
        } else if (path.startsWith("/web/") || path.equals("/sso/login")) {
            body = data.webPage(path.equals("/sso/login") ? "login.html" : path.substring(5));
        } else if (path.startsWith("/cloud/content/")) {
            body = cloud.content(path.substring(15));
            type = path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        } else if (path.startsWith("/img/") || path.startsWith("/cdn/")) {
            body = data.image(path);
            type = "image/png";
        }
        if (body == null) {
            sendJson(ex, 404, error("not found: " + path));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static final Pattern ISSUE_FILE = Pattern.compile("/(cdn|pdf)/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/([^/]+)");

    // The archive of an issue of that company and group (answers a Range "bytes=N-" with 206).
    private void issueFile(HttpExchange ex, Matcher m) throws IOException {
        byte[] body = m.group(1).equals("cdn") && cdnDown ? null
                : epaper.file(data.companyId(), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), m.group(5));
        if (body == null) {
            sendJson(ex, m.group(1).equals("cdn") && cdnDown ? 503 : 404, error("no such issue file: " + m.group()));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= body.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "application/zip", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        long drop = dropAfter;
        dropAfter = -1;
        OutputStream out = ex.getResponseBody();
        out.write(body, from, drop < 0 ? body.length - from : (int) Math.min(drop, body.length - from));
        out.flush();
        if (drop < 0) out.close();
    }

    private static Set<String> keys(String list) {
        return list == null ? null : new LinkedHashSet<>(Arrays.asList(list.split(",")));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("error", message);
        return o;
    }

    // Query parameters and, for a form POST, the body's parameters (the body wins).
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || ct.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
            }
        }
        return m;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", NewsData.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
