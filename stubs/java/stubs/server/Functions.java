// Stands in for the app's Firebase callable functions (POST /functions/<name> {"data": ...} -> {"result": ...}), computed from stubs/server-data.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class Functions {

    private final LocalServer server;

    /** A callable's error: HTTP code and the status name FirebaseFunctionsException.Code carries. */
    static class CallError extends RuntimeException {
        final int code;
        final String status;

        CallError(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    Functions(LocalServer server) {
        this.server = server;
    }

    /**
     * Any request method is handled here, and a body without an object "data" field is called with
     * {}. Firebase's callable functions instead answer 400 INVALID_ARGUMENT to a request that is
     * not POST or whose body lacks data.
     */
    void handle(HttpExchange exchange) throws IOException {
        String name = LocalServer.path(exchange, "/functions/");
        JsonElement body = JsonParser.parseString(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
        JsonElement data = body.isJsonObject() ? body.getAsJsonObject().get("data") : null;
        JsonObject answer = new JsonObject();
        try {
            answer.add("result", call(name, data == null || !data.isJsonObject() ? new JsonObject() : data.getAsJsonObject()));
            server.sendJson(exchange, 200, answer);
        } catch (CallError e) {
            JsonObject error = new JsonObject();
            error.addProperty("status", e.status);
            error.addProperty("message", e.getMessage());
            answer.add("error", error);
            server.sendJson(exchange, e.code, answer);
        }
    }

    private JsonElement call(String name, JsonObject data) throws IOException {
        switch (name) {
            case "checkContentCall":
                return content(data, false);
            case "checkContentCallTester":
                return content(data, true);
            case "rateWallpaper":
                return rate(data);
            case "loadCrossPromo":
                return crossPromoApps(data, false);
            case "loadCrossPromoTester":
                return crossPromoApps(data, true);
            case "sendRewardNotification":
                server.rewardNotifications.add(data);
                return new JsonPrimitive(true);
            default:
                throw new CallError(404, "NOT_FOUND", "No callable named " + name);
        }
    }

    /** The package's content map keyed by id; items marked testContent only for testers. */
    private JsonObject content(JsonObject data, boolean tester) throws IOException {
        JsonObject content = packageContent(data);
        if (!tester) {
            content.entrySet().removeIf(entry -> entry.getValue().getAsJsonObject().get("testContent").getAsBoolean());
        }
        return content;
    }

    /** Raises the wallpaper's rank by one, keeps it, and returns {key: wallpaper}. */
    private JsonObject rate(JsonObject data) throws IOException {
        JsonObject content = packageContent(data);
        String key = required(data, "key");
        JsonElement wallpaper = content.get(key);
        if (wallpaper == null) {
            throw new CallError(404, "NOT_FOUND", "No wallpaper " + key);
        }
        JsonObject item = wallpaper.getAsJsonObject();
        item.addProperty("rank", item.get("rank").getAsInt() + 1);
        server.writeJson(contentFile(data), content);
        JsonObject result = new JsonObject();
        result.add(key, item);
        return result;
    }

    /** The cross-promo apps other than the asking one, keyed by key; test apps only for testers. */
    private JsonObject crossPromoApps(JsonObject data, boolean tester) throws IOException {
        String asking = required(data, "packageName");
        JsonObject apps = server.readJson("crosspromo/sb-apps.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : apps.deepCopy().entrySet()) {
            JsonObject app = entry.getValue().getAsJsonObject();
            if (app.get("package").getAsString().replace('.', '_').equals(asking.replace('.', '_'))
                    || (!tester && app.get("testContent").getAsBoolean())) {
                apps.remove(entry.getKey());
            }
        }
        return apps;
    }

    private JsonObject packageContent(JsonObject data) throws IOException {
        JsonElement content = server.readJson(contentFile(data));
        if (content == null) {
            throw new CallError(404, "NOT_FOUND", "No content for " + data.get("packageName"));
        }
        return content.getAsJsonObject();
    }

    private static String contentFile(JsonObject data) {
        return "content/" + required(data, "packageName") + ".json";
    }

    private static String required(JsonObject data, String name) {
        JsonElement value = data.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            throw new CallError(400, "INVALID_ARGUMENT", "Missing " + name);
        }
        return value.getAsString();
    }
}
