/*
 * Serves HTTP requests for named endpoints through Jetty: the request path picks a Post from the
 * supplied EndpointServer, and that Post receives the request headers, the parsed user-agent
 * fields, the client IP and the query or body parameters. After Post.run finishes, a GET whose
 * path maps to an existing Mustache template inside the working directory gets rendered output,
 * and every other request gets the endpoint's response object as pretty-printed JSON. Any
 * exception during the run or the rendering goes to catchError and becomes a 500 JSON body. An
 * unknown path returns false, so later Jetty handlers can take the request.
 */
package net.tormevia.servers.handlers;

import ai.tormevia.Translator;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solbevio.gdb.BigFile;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.tormevia.servers.model.ContractException;
import net.tormevia.servers.model.Get;
import net.tormevia.servers.model.Post;
import net.tormevia.servers.utils.UserAgentParser;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.Callback;

public class ApiHandler extends AbstractHandler {
    /**
     * Read once, at class load, from the "https" settings section; used when the request path is
     * empty or just "/".
     */
    public static final String DEFAULT_MODULE = Settings.get("https", "default_module");

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private final EndpointServer endpointServer;
    /**
     * Not final so that debug mode can swap in a fresh factory; DefaultMustacheFactory caches
     * compiled templates, and a new one makes edited templates load again.
     */
    DefaultMustacheFactory factory = new DefaultMustacheFactory();

    /**
     * Looks up the endpoint for a path that has no leading slash and no query; a null result makes
     * handle decline the request.
     */
    public interface EndpointServer {
        Post getEndpoint(String name);
    }

    public ApiHandler(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Drops the leading "/" and then a single trailing "/", so "/wallet/" becomes "wallet".
        String scriptPath = request.getHttpURI().getPath().substring(1);
        if (scriptPath.endsWith("/")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 1);
        }

        if (Utils.isEmpty(scriptPath)) {
            scriptPath = DEFAULT_MODULE;
        }

        Post endpoint = endpointServer.getEndpoint(scriptPath);

        if (endpoint == null) {
            return false;
        }

        // Copying headers is best-effort, and a failure here is swallowed while the request goes
        // on. The parsed user-agent keys (browser, os and so on) are added after the raw headers
        // and overwrite any header with the same name.
        try {
            for (HttpField field : request.getHeaders()) {
                endpoint.headers.put(field.getName(), field.getValue());
            }
            String userAgent = request.getHeaders().get(HttpHeader.USER_AGENT);
            if (userAgent != null) endpoint.headers.putAll(UserAgentParser.parse(userAgent));
        } catch (Exception exception) {
        }

        endpoint.meta.put("ip", Request.getRemoteAddr(request));

        // A GET reads its parameters only from the query string, and every other method reads them
        // only from the body.
        Map<String, Object> params = request.getMethod().equals("GET") ?
                Utils.toMap(net.tormevia.utils.Request.parseQuery(request.getHttpURI().getQuery())) :
                parseBody(request);

        try {
            String query = request.getHttpURI().getQuery();
            // The query is appended again because Post.run parses its params from this string.
            endpoint.run(query == null ? scriptPath : scriptPath + "?" + query, params);
            if (request.getMethod().equals("GET")) {
                String ext = Utils.extractExtension(scriptPath);
                // A path with no extension, such as "wallet", looks for "wallet/index.mustache"
                // and is served as html. A path like "feed.xml" looks for "feed.xml.mustache" and
                // is served with the xml MIME type.
                String mustacheFile = ext == null ? scriptPath + "/index.mustache" : scriptPath + ".mustache";
                // The base template and the localized template must each resolve inside the
                // working directory and exist; if the base one fails this check, the response
                // falls through to JSON.
                if (isWithinBase(mustacheFile) && Utils.fileExists(mustacheFile)) {
                    String localizedFile = Translator.getLocalizedFile(mustacheFile, endpoint.getLanguage());
                    if (isWithinBase(localizedFile) && Utils.fileExists(localizedFile)) {
                        mustacheFile = localizedFile;
                    }
                    if (BigFile.isDebugMode) {
                        factory = new DefaultMustacheFactory();
                    }
                    Mustache template = factory.compile(mustacheFile);
                    StringWriter writer = new StringWriter();
                    String rendered = template.execute(writer, endpoint.responseObj).toString();

                    response.getHeaders().add("Content-Security-Policy", "frame-src 'none'");
                    response.getHeaders().add("X-Frame-Options", "DENY");
                    response.getHeaders().add(HttpHeader.CONTENT_TYPE, new MimeTypes().getMimeForExtension(
                            ext == null ? "html" : ext) + ";charset=utf-8");
                    response.setStatus(200);
                    response.write(true, ByteBuffer.wrap(rendered.getBytes(StandardCharsets.UTF_8)), callback);
                    return true;
                }
            }
            // An endpoint that set no response still answers, with {"success": true}.
            if (endpoint.responseObj == null) {
                endpoint.responseObj = new Get.Response();
            }
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=utf-8");
            response.setStatus(200);
            response.write(true, ByteBuffer.wrap(gson.toJson(endpoint.responseObj).getBytes(StandardCharsets.UTF_8)), callback);
        } catch (Exception e) {
            catchError(e, params, response, callback);
        }

        return true;
    }

    /**
     * Resolves the name against the current working directory and normalizes it, so "a/../../x"
     * lands outside the base and is rejected; names that cannot be parsed as paths are rejected
     * too.
     */
    private static boolean isWithinBase(String file) {
        if (file == null) {
            return false;
        }
        try {
            Path base = Paths.get("").toAbsolutePath().normalize();
            Path target = base.resolve(file).normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Builds the 500 body in insertion order: params, message, the ContractException data when
     * there is any, then the stack trace. If filling the map fails, the error is printed and the
     * partly filled map is still sent.
     */
    public static void catchError(Exception e, Map<String, Object> params, Response response, Callback callback) {
        Map<String, Object> error = new LinkedHashMap<>();
        try {
            error.put("params", params);
            error.put("message", e.getMessage());
            if (e instanceof ContractException) {
                error.put("data", ((ContractException) e).data);
            }
            error.put("stack", Utils.getStackTrace(e));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String responseStr = gson.toJson(error);
        System.out.println("error: " + responseStr);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json;charset=utf-8");
        response.setStatus(500);
        response.write(true, ByteBuffer.wrap(responseStr.getBytes(StandardCharsets.UTF_8)), callback);

    }

    /**
     * Reads the whole body as UTF-8 and parses it as a map. If that fails, the raw text is passed
     * to Request.map under the key "body", and if even that fails an empty map is returned.
     */
    public static Map<String, Object> parseBody(Request request) {
        try {

            String body = null;
            try {
                body = Content.Source.asString(request, StandardCharsets.UTF_8);
                return Utils.parseMap(body);
            } catch (Exception exception) {

            }
            return net.tormevia.utils.Request.map("body", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }
}
