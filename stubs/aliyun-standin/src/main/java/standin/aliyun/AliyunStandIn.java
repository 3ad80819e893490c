/*
 * Stand-in for Aliyun's hosted services, which can't be had here: one small local HTTP server that
 * answers just what the real Aliyun SDK clients of the service send.
 * - Machine translation (alimt20181012 GetBatchTranslate): each text "translated" as the text marked
 *   with the target language, "[fr] Hello"; its detected language guessed from the text's script.
 * - Image content check (aliyun-java-sdk-green ImageSyncScanRequest, /green/image/scan): a task whose
 *   URL names a label (porn, terrorism, drug, gamble, ad, ...) is blocked with that label, any other
 *   passes; a task whose URL is not http(s) fails with code 400.
 * - OSS (aliyun-sdk-oss, path-style /bucket/key): PUT stores an object in memory, GET serves it and
 *   refuses a signed URL whose Expires has passed.
 * Signatures are not checked. Start: java -jar aliyun-standin-1.0.0-exec.jar [port], default 18080.
 */
package standin.aliyun;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AliyunStandIn {

    private static final Gson GSON = new Gson();

    private static final List<String> LABELS = List.of("porn", "bloody", "weapon", "terrorism", "violence", "carcrash", "politics", "drug",
            "gamble", "ad");

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        AliyunStandIn standIn = new AliyunStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Aliyun stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String action = query.getOrDefault("Action", exchange.getRequestHeaders().getFirst("x-acs-action"));
            if ("GetBatchTranslate".equals(action)) {
                query.putAll(form(new String(body, StandardCharsets.UTF_8)));
                json(exchange, 200, translate(query));
            } else if (path.startsWith("/green/image/scan")) {
                json(exchange, 200, imageScan(GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class)));
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                objects.put(path, body);
                // No ETag header is sent here, unlike OSS, which answers a PutObject with the
                // stored object's ETag.
                send(exchange, 200, new byte[0], "application/xml");
            } else if (query.containsKey("Expires") && Long.parseLong(query.get("Expires")) < System.currentTimeMillis() / 1000) {
                send(exchange, 403, "<Error><Code>AccessDenied</Code><Message>Request has expired.</Message></Error>".getBytes(StandardCharsets.UTF_8), "application/xml");
            } else if (objects.containsKey(path)) {
                send(exchange, 200, objects.get(path), "application/octet-stream");
            } else {
                send(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8), "application/xml");
            }
        }
    }

    private Map<String, Object> translate(Map<String, String> params) {
        Map<String, String> texts = GSON.fromJson(params.get("SourceText"), new TypeToken<Map<String, String>>() {}.getType());
        List<Map<String, String>> translated = new ArrayList<>();
        texts.forEach((index, text) -> {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("index", index);
            item.put("code", "200");
            item.put("translated", "[" + params.get("TargetLanguage") + "] " + text);
            item.put("detectedLanguage", "auto".equals(params.get("SourceLanguage")) ? language(text) : params.get("SourceLanguage"));
            translated.add(item);
        });
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Code", 200);
        response.put("TranslatedList", translated);
        return response;
    }

    /**
     * The language of the first letter's script.
     */
    static String language(String text) {
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.codePointAt(i));
            switch (script) {
                case HAN: return "zh";
                case HIRAGANA: case KATAKANA: return "ja";
                case HANGUL: return "ko";
                case CYRILLIC: return "ru";
                case ARABIC: return "ar";
                case THAI: return "th";
                case LATIN: return "en";
                default:
            }
        }
        return "en";
    }

    private Map<String, Object> imageScan(JsonObject request) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            String url = task.has("url") ? task.get("url").getAsString() : "";
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("dataId", task.has("dataId") ? task.get("dataId").getAsString() : null);
            result.put("url", url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                result.put("code", 400);
                result.put("msg", "invalid url");
            } else {
                String label = LABELS.stream().filter(url.toLowerCase(Locale.ROOT)::contains).findFirst().orElse(null);
                List<Map<String, Object>> results = new ArrayList<>();
                for (JsonElement scene : request.has("scenes") ? request.getAsJsonArray("scenes") : new JsonArray()) {
                    Map<String, Object> sceneResult = new HashMap<>();
                    sceneResult.put("scene", scene.getAsString());
                    // Each scene result carries only scene, suggestion and label, with no rate,
                    // unlike the Green image scan, which also gives a confidence rate for each
                    // result.
                    sceneResult.put("suggestion", label == null ? "pass" : "block");
                    sceneResult.put("label", label == null ? "normal" : label);
                    results.add(sceneResult);
                }
                result.put("code", 200);
                result.put("msg", "OK");
                result.put("results", results);
            }
            data.add(result);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", 200);
        response.put("msg", "OK");
        response.put("data", data);
        return response;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
