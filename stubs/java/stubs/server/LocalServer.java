// Stands in for the app's servers (Firebase Functions and Remote Config, cross-promo, search, gallery CDN, S3, events), serving a copy of stubs/server-data on 127.0.0.1.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * One local HTTP server for every address setting of the app. JSON data files may hold "{server}",
 * which is sent as this server's address. Start it, point the settings here, stop it:
 * <pre>
 *   LocalServer server = LocalServer.start();
 *   server.pointSettingsHere();
 *   ...
 *   server.stop();
 * </pre>
 */
public class LocalServer {

    // Addresses read once into constants (interface fields) stay valid when a later server takes the same port.
    private static int lastPort = 0;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private final File data;
    private final HttpServer http;

    final List<JsonObject> clickEvents = new CopyOnWriteArrayList<>();
    final List<JsonObject> appEvents = new CopyOnWriteArrayList<>();
    final List<JsonObject> rewardNotifications = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> s3Objects = Collections.synchronizedMap(new LinkedHashMap<>());

    interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private LocalServer(File source) throws IOException {
        data = Files.createTempDirectory("server-data").toFile();
        copy(source.toPath(), data.toPath());
        http = bind();
        lastPort = http.getAddress().getPort();

        Functions functions = new Functions(this);
        Gallery gallery = new Gallery(this);
        route("/", this::crossPromo);
        route("/files/", exchange -> sendFile(exchange, new File(data, path(exchange, "/"))));
        route("/functions/", functions::handle);
        route("/remoteconfig", this::remoteConfig);
        route("/search/", this::search);
        route("/gallery-cdn/", exchange -> gallery.cdn(exchange, "/gallery-cdn/"));
        route("/gallery-api/", exchange -> gallery.cdn(exchange, "/gallery-api/"));
        route("/media/", gallery::media);
        route("/s3/", gallery::putObject);
        route("/events", exchange -> record(exchange, appEvents));
        http.start();
    }

    /** Serves a fresh copy of stubs/server-data (or of the folder the system property server.data names). */
    public static LocalServer start() {
        try {
            return new LocalServer(new File(System.getProperty("server.data", "stubs/server-data")).getAbsoluteFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        // Builds a plain http address, because this server speaks HTTP only on the loopback
        // interface, whereas the Firebase and S3 services it stands in for are reached over HTTPS.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sets every address setting of the app to this server. */
    public void pointSettingsHere() {
        System.setProperty("crosspromo.url", url());
        System.setProperty("search.url", url() + "/search");
        System.setProperty("gallery.cdn.url", url() + "/gallery-cdn");
        System.setProperty("gallery.api.url", url() + "/gallery-api");
        System.setProperty("gallery.media.url", url() + "/media");
        System.setProperty("s3.endpoint", url() + "/s3");
        System.setProperty("push.backend.url", url() + "/push");
        System.setProperty("events.url", url() + "/events");
        System.setProperty("firebase.functions.url", url() + "/functions");
        System.setProperty("firebase.remoteconfig.url", url() + "/remoteconfig");
    }

    public void stop() {
        http.stop(0);
        try (Stream<Path> files = Files.walk(data.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The server's own copy of the data: tests may change it before the app asks. */
    public File dataDir() {
        return data;
    }

    public List<JsonObject> clickEvents() {
        return clickEvents;
    }

    public List<JsonObject> appEvents() {
        return appEvents;
    }

    public List<JsonObject> rewardNotifications() {
        return rewardNotifications;
    }

    /** Uploaded objects, keyed "bucket/key". */
    public Map<String, byte[]> s3Objects() {
        return s3Objects;
    }

    // Cross-promo API (com.tellato.android.ads.CrossPromoAPI). Retrofit's absolute paths drop any
    // path of the base address, so it lives at the root.
    private void crossPromo(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 3 && parts[2].equals("saveClickEvent")) {
            record(exchange, clickEvents);
            return;
        }
        JsonElement location = null;
        if (parts.length == 5 && parts[1].equals("api")) {
            JsonElement app = readJson("crosspromo/ads.json").getAsJsonObject().get(parts[3]);
            location = app == null ? null : app.getAsJsonObject().get(parts[4]);
        }
        if (location == null) {
            send(exchange, 404, null, null);
        } else if (parts[2].equals("meta")) {
            JsonObject meta = new JsonObject();
            meta.add("lastModificationDate", location.getAsJsonObject().get("lastModificationDate"));
            sendJson(exchange, 200, meta);
        } else if (parts[2].equals("cross")) {
            JsonArray ads = location.getAsJsonObject().getAsJsonArray("ads");
            for (JsonElement element : ads) {
                JsonObject ad = element.getAsJsonObject();
                // the click request the app posts back, as LinkedAd's constructor builds it
                JsonObject click = new JsonObject();
                click.add("alternativeImage", ad.get("imgResource"));
                click.addProperty("appName", parts[3]);
                click.add("clickedAppName", ad.get("name"));
                click.add("crossPromoKeyString", ad.get("key"));
                ad.add("appClickRequest", click);
            }
            sendJson(exchange, 200, ads);
        } else {
            send(exchange, 404, null, null);
        }
    }

    private void remoteConfig(HttpExchange exchange) throws IOException {
        // The request's method, headers and body are never read, so every request gets a 200 with
        // the entries from remote-config.json. The Firebase Remote Config fetch endpoint, by
        // contrast, checks the API key and app in the request and rejects a request that lacks
        // them.
        JsonObject body = new JsonObject();
        body.add("entries", readJson("remote-config.json"));
        sendJson(exchange, 200, body);
    }

    // Search API of SearchHelper: wallpapers of the package whose key, category or tags hold the term.
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonElement content = readJson("content/" + query.get("pcg").replace('.', '_') + ".json");
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        int size = Integer.parseInt(query.getOrDefault("size", "20"));
        JsonArray templates = new JsonArray();
        int skip = page * size;
        if (content != null) {
            for (Map.Entry<String, JsonElement> entry : content.getAsJsonObject().entrySet()) {
                JsonObject wallpaper = entry.getValue().getAsJsonObject();
                String words = entry.getKey() + " " + wallpaper.get("category").getAsString() + " " + wallpaper.get("tags");
                if (wallpaper.get("testContent").getAsBoolean() || !words.toLowerCase(Locale.ROOT).contains(term)) {
                    continue;
                }
                if (skip-- > 0 || templates.size() == size) {
                    continue;
                }
                JsonObject template = new JsonObject();
                template.addProperty("firebaseKey", entry.getKey());
                templates.add(template);
            }
        }
        JsonObject body = new JsonObject();
        body.add("templates", templates);
        sendJson(exchange, 200, body);
    }

    private void record(HttpExchange exchange, List<JsonObject> list) throws IOException {
        list.add(JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject());
        send(exchange, 200, null, null);
    }

    // Helpers shared by the handlers

    private HttpServer bind() throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
        } catch (BindException e) {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
    }

    private void route(String path, Route route) {
        http.createContext(path, exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } finally {
                exchange.close();
            }
        });
    }

    static String path(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** A data file as JSON, or null when there is no such file. */
    JsonElement readJson(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    void writeJson(String name, JsonElement json) throws IOException {
        Files.write(new File(data, name).toPath(), gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        send(exchange, code, gson.toJson(json).replace("{server}", url()).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, Files.readAllBytes(file.toPath()), type == null ? "application/octet-stream" : type);
    }

    static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
    }
}
