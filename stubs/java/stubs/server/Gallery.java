// Stands in for the public gallery's servers: its CDN API (painting lists and single values), S3 uploads (PutObject, path-style) and the media address serving them.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class Gallery {

    private static final int STATUS_ACCEPTED = 2;

    private final LocalServer server;

    Gallery(LocalServer server) {
        this.server = server;
    }

    /**
     * GET <prefix>api/(top|value)/<package>/[<author>/]<DataType>: the values APP_VERSION and CURRENT_MONTH_PATH
     * as {"value": ...}, or the accepted paintings of the list the DataType names.
     */
    void cdn(HttpExchange exchange, String prefix) throws IOException {
        String[] parts = LocalServer.path(exchange, prefix).split("/");
        JsonElement file = parts.length < 4 ? null : server.readJson("gallery/" + parts[2] + ".json");
        if (file == null) {
            LocalServer.send(exchange, 404, null, null);
            return;
        }
        JsonObject gallery = file.getAsJsonObject();
        String type = parts[parts.length - 1];
        String author = parts.length == 5 ? parts[3] : null;
        JsonObject values = gallery.getAsJsonObject("values");
        if (values.has(type)) {
            JsonObject value = new JsonObject();
            value.add("value", values.get(type));
            server.sendJson(exchange, 200, value);
            return;
        }
        String month = values.get("CURRENT_MONTH_PATH").getAsString();
        JsonElement authorUid = author == null ? null : gallery.getAsJsonObject("users").get(author);
        List<JsonObject> paintings = new ArrayList<>();
        for (JsonElement element : gallery.getAsJsonArray("paintings")) {
            JsonObject painting = element.getAsJsonObject();
            if (painting.get("projectStatusId").getAsInt() != STATUS_ACCEPTED) {
                continue;
            }
            boolean listed;
            switch (type) {
                case "NEW":
                case "TOP":
                case "ACCEPTED":
                    listed = true;
                    break;
                case "TOP_MONTH":
                    listed = month.endsWith(monthOf(painting.get("date").getAsLong()));
                    break;
                case "AUTHOR_PAINTINGS":
                    listed = painting.get("projectAuthor").getAsString().equals(author);
                    break;
                case "AUTHOR_LIKED_PAINTINGS":
                    listed = authorUid != null && painting.getAsJsonObject("likes").has(authorUid.getAsString());
                    break;
                default:
                    LocalServer.send(exchange, 404, null, null);
                    return;
            }
            if (listed) {
                paintings.add(painting);
            }
        }
        String order = type.equals("NEW") ? "date" : "likesCount";
        paintings.sort(Comparator.comparingLong((JsonObject painting) -> painting.get(order).getAsLong()).reversed());
        JsonArray list = new JsonArray();
        paintings.forEach(list::add);
        server.sendJson(exchange, 200, list);
    }

    /** GET /media/<key>: an object of any bucket, uploaded or shipped in s3/<bucket>/<key>. */
    void media(HttpExchange exchange) throws IOException {
        String key = LocalServer.path(exchange, "/media/");
        File[] buckets = new File(server.dataDir(), "s3").listFiles();
        for (File bucket : buckets == null ? new File[0] : buckets) {
            if (new File(bucket, key).isFile()) {
                server.sendFile(exchange, new File(bucket, key));
                return;
            }
        }
        LocalServer.send(exchange, 404, null, null);
    }

    /** PUT /s3/<bucket>/<key>: keeps the object's bytes (aws-chunked bodies decoded) and answers its MD5 as ETag. */
    void putObject(HttpExchange exchange) throws IOException, NoSuchAlgorithmException {
        if (!exchange.getRequestMethod().equals("PUT")) {
            LocalServer.send(exchange, 405, null, null);
            return;
        }
        String name = LocalServer.path(exchange, "/s3/");
        byte[] body = LocalServer.readBody(exchange);
        String payload = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (payload != null && payload.startsWith("STREAMING-")) {
            body = decodeAwsChunked(body);
        }
        File file = new File(server.dataDir(), "s3/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        server.s3Objects.put(name, body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        LocalServer.send(exchange, 200, null, null);
    }

    // aws-chunked: "<hex size>;chunk-signature=<signature>\r\n<bytes>\r\n" ..., ending with a chunk of size 0.
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            // Only the size before ";" is read, so chunk signatures pass unchecked here. S3
            // verifies each chunk's signature on STREAMING-AWS4-HMAC-SHA256-PAYLOAD uploads and
            // rejects a mismatch.
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String monthOf(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }
}
