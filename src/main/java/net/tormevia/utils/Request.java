/*
 * Static HTTP helpers built on one shared HttpClient. GET parameters go into the query string;
 * POST parameters are sent as a JSON body. Every request passes through send, which returns the
 * body only for a 2xx status and throws otherwise. map and stringMap build ordered maps from
 * alternating keys and values, and parseQuery does the reverse for query strings.
 */
package net.tormevia.utils;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class Request {

    public static final Gson gson = new Gson();
    /**
     * Shared by all calls. Redirect.NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /** Pairs of key and value; null values are kept. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        // A trailing odd element is ignored: map("a", 1, "b") gives {a=1}. A key that is not a
        // String throws ClassCastException. A repeated key keeps its first position but takes the
        // later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    public static Map<String, String> stringMap(String... keysAndValues) {
        Map<String, String> result = new LinkedHashMap<>();
        // Same pairing rules as map, with keys and values restricted to strings.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) result.put(keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    /** The URL-decoded pairs after '?', or of the whole text when it has no '?'. */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> result = new LinkedHashMap<>();
        if (url == null) return result;
        // Only the text after the first '?' is parsed.
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty key are dropped: "a=1&=2&b" gives {a=1}. A
            // repeated key keeps its last value.
            if (eq <= 0) continue;
            // URLDecoder also turns '+' into a space.
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    public static String get(String url) throws Exception {
        return get(url, null, null);
    }

    public static String get(String url, Map<String, Object> params) throws Exception {
        return get(url, params, null);
    }

    public static String get(String url, Map<String, Object> params, Map<String, String> headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(withQuery(url, params)));
        // Headers are added in the map's iteration order.
        if (headers != null) headers.forEach(builder::header);
        return send(builder.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public static byte[] getBytes(String url) throws Exception {
        // Takes the URL as given, with no parameters or headers, and returns the raw body.
        return send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static String post(String url, Map<String, Object> params) throws Exception {
        return send(postRequest(url, params), HttpResponse.BodyHandlers.ofString());
    }

    public static void postAsync(String url, Map<String, Object> params) {
        postAsync(url, params, null);
    }

    public static void postAsync(String url, Map<String, Object> params, Consumer<String> callback) {
        // Runs on the common ForkJoinPool. The caller gets no handle; a failure is only printed,
        // and the callback runs only on success.
        CompletableFuture.runAsync(() -> {
            try {
                String response = post(url, params);
                if (callback != null) callback.accept(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static HttpRequest postRequest(String url, Map<String, Object> params) {
        // The body is the Gson JSON of params, so null params are sent as the text null.
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(params))).build();
    }

    private static String withQuery(String url, Map<String, Object> params) {
        // Null or empty params leave the URL unchanged.
        if (params == null || params.isEmpty()) return url;
        // Uses '&' when the URL already carries a query.
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        params.forEach((key, value) -> sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=")
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)).append("&"));
        // Drops the trailing '&' left by the last pair.
        return sb.substring(0, sb.length() - 1);
    }

    private static <T> T send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws Exception {
        HttpResponse<T> response = client.send(request, handler);
        // Any status outside 200..299 throws with the URI and code. For example, 204 passes and
        // 304 throws.
        if (response.statusCode() / 100 != 2) throw new RuntimeException(request.uri() + " answered " + response.statusCode());
        return response.body();
    }
}
