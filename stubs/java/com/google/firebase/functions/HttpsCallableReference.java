// Stands in for Firebase Functions' HttpsCallableReference (firebase-functions is not served): the callable protocol over HTTP.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POST {"data": ...} -> {"result": ...}, or an error {"error":{"status","message","details"}} that
 * becomes a FirebaseFunctionsException. Values are encoded and decoded as Firebase's Serializer does.
 */
public class HttpsCallableReference {

    private static final String LONG_TYPE = "type.googleapis.com/google.protobuf.Int64Value";
    private static final String UNSIGNED_LONG_TYPE = "type.googleapis.com/google.protobuf.UInt64Value";
    private static final int TIMEOUT_MS = 70000;

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        final String url = FirebaseFunctions.getUrl(name);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        FirebaseFunctions.EXECUTOR.execute(() -> {
            HttpsCallableResult result = null;
            Exception error = null;
            try {
                result = post(url, data);
            } catch (Exception e) {
                error = e;
            }
            final HttpsCallableResult finalResult = result;
            final Exception finalError = error;
            mainHandler.post(() -> {
                if (finalError == null) {
                    source.setResult(finalResult);
                } else {
                    source.setException(finalError);
                }
            });
        });
        return source.getTask();
    }

    private static HttpsCallableResult post(String url, Object data) throws FirebaseFunctionsException {
        JsonObject request = new JsonObject();
        request.add("data", encode(data));
        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Only Content-Type is set, whereas Firebase also sends the signed-in user's ID token,
            // an instance id token and an App Check token when it has them.
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            connection.disconnect();
        } catch (IOException e) {
            FirebaseFunctionsException.Code code = e instanceof InterruptedIOException
                    ? FirebaseFunctionsException.Code.DEADLINE_EXCEEDED : FirebaseFunctionsException.Code.INTERNAL;
            throw new FirebaseFunctionsException(code.name(), code, null, e);
        }

        FirebaseFunctionsException error = errorOf(FirebaseFunctionsException.Code.fromHttpStatus(status), body);
        if (error != null) {
            throw error;
        }
        JsonElement response;
        try {
            response = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            response = null;
        }
        if (response == null || !response.isJsonObject()) {
            throw new FirebaseFunctionsException("Response is not valid JSON object.",
                    FirebaseFunctionsException.Code.INTERNAL, null, null);
        }
        JsonElement result = response.getAsJsonObject().get("data");
        if (result == null) {
            result = response.getAsJsonObject().get("result");
        }
        if (result == null) {
            throw new FirebaseFunctionsException("Response is missing data field.",
                    FirebaseFunctionsException.Code.INTERNAL, null, null);
        }
        return new HttpsCallableResult(decode(result));
    }

    private static FirebaseFunctionsException errorOf(FirebaseFunctionsException.Code code, String body) {
        String description = code.name();
        Object details = null;
        try {
            JsonElement json = JsonParser.parseString(body);
            JsonElement error = json.isJsonObject() ? json.getAsJsonObject().get("error") : null;
            if (error != null && error.isJsonObject()) {
                JsonElement status = error.getAsJsonObject().get("status");
                if (status != null && status.isJsonPrimitive() && status.getAsJsonPrimitive().isString()) {
                    code = FirebaseFunctionsException.Code.valueOf(status.getAsString());
                    description = code.name();
                }
                JsonElement message = error.getAsJsonObject().get("message");
                if (message != null && message.isJsonPrimitive() && message.getAsJsonPrimitive().isString()) {
                    description = message.getAsString();
                }
                JsonElement detailsJson = error.getAsJsonObject().get("details");
                if (detailsJson != null) {
                    details = decode(detailsJson);
                }
            }
        } catch (IllegalArgumentException e) {
            code = FirebaseFunctionsException.Code.INTERNAL;
            description = code.name();
        } catch (JsonParseException e) {
            // not JSON: the HTTP status alone tells the error
        }
        if (code == FirebaseFunctionsException.Code.OK) {
            return null;
        }
        return new FirebaseFunctionsException(description, code, details, null);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JsonElement encode(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Long) {
            JsonObject wrapped = new JsonObject();
            wrapped.addProperty("@type", LONG_TYPE);
            wrapped.addProperty("value", value.toString());
            return wrapped;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Object keys must be strings.");
                }
                object.add((String) entry.getKey(), encode(entry.getValue()));
            }
            return object;
        } else if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(encode(item));
            }
            return array;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
    }

    private static Object decode(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isString()) {
                return primitive.getAsString();
            }
            // numbers as org.json gives them: Integer, else Long, else Double
            String literal = primitive.getAsString();
            if (literal.indexOf('.') == -1 && literal.indexOf('e') == -1 && literal.indexOf('E') == -1) {
                try {
                    long number = Long.parseLong(literal);
                    if (number <= Integer.MAX_VALUE && number >= Integer.MIN_VALUE) {
                        return (int) number;
                    }
                    return number;
                } catch (NumberFormatException e) {
                    // too long for a long: a double
                }
            }
            return Double.valueOf(literal);
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(decode(item));
            }
            return list;
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement type = object.get("@type");
        if (type != null && (LONG_TYPE.equals(type.getAsString()) || UNSIGNED_LONG_TYPE.equals(type.getAsString()))) {
            return Long.parseLong(object.get("value").getAsString());
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), decode(entry.getValue()));
        }
        return map;
    }
}
