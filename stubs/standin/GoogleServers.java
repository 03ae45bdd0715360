/*
 * Stand-in for Google's servers, which can't be had here: the sign-in page and token endpoint, and the
 * Drive v3 calls that GoogleDriveCache makes, served over loopback HTTP by the JDK's server. Codes and
 * tokens are only good when this server issued them; Drive's files live in memory, and lists come in
 * pages of pageSize files. A test's own failWhen call makes chosen Drive requests fail. start() points the
 * JVM's https URLs, with their path and query, at the newest server on this machine, so the app's own
 * NetHttpTransport reaches it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Every request passes through the synchronized handle, so requests run one at a time. The sign-in
 * and token paths answer without a bearer token, and every other path needs an access token this
 * server issued before drive dispatches it by method and path. File records and their bytes sit in
 * two maps under one generated id, which create fills and DELETE empties together.
 */
public class GoogleServers implements HttpHandler {
    private static final String PORT = "standin.google.port";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";

    private final HttpServer server;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private Predicate<String> failing = request -> false;

    /** Files in a list page: Drive's own default, unless a test sets it. */
    public int pageSize = 100;

    private GoogleServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static GoogleServers start() throws IOException {
        GoogleServers servers = new GoogleServers();
        System.setProperty(PORT, String.valueOf(servers.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String loopback = InetAddress.getLoopbackAddress().getHostAddress();
                    return new URL("http", loopback, Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; the one set reads the newest server's port.
        }
        return servers;
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the Drive requests it matches, e.g. "GET /drive/v3/files" or "GET hero.cs", answer 503. */
    public synchronized void failWhen(Predicate<String> requests) {
        failing = requests;
    }

    /** Drive's files by name, each with its content as text ("" for a folder). */
    public synchronized Map<String, String> files() {
        Map<String, String> byName = new HashMap<>();
        for (Map.Entry<String, JSONObject> file : files.entrySet()) {
            byName.put(file.getValue().optString("name"), new String(contents.get(file.getKey()), StandardCharsets.UTF_8));
        }
        return byName;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            if (path.equals("/o/oauth2/auth")) {
                // The sign-in page stands for a finished sign-in: back to the app with a new code.
                String redirect = query.get("redirect_uri");
                String slash = URI.create(redirect).getPath().isEmpty() ? "/" : "";
                exchange.getResponseHeaders().set("Location", redirect + slash + "?code=" + issue(codes));
                send(exchange, 302, "text/html", new byte[0]);
            } else if (path.equals("/token")) {
                token(exchange, form(new String(body, StandardCharsets.UTF_8)));
            } else if (!accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                error(exchange, 401, "Invalid Credentials");
            } else {
                drive(exchange, path, query, body);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String grant = String.valueOf(form.get("grant_type"));
        boolean byCode = grant.equals("authorization_code") && codes.remove(form.get("code"));
        boolean byRefresh = grant.equals("refresh_token") && refreshTokens.contains(form.get("refresh_token"));
        if (!byCode && !byRefresh) {
            json(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad Request"));
            return;
        }
        JSONObject token = new JSONObject().put("access_token", issue(accessTokens))
                .put("token_type", "Bearer").put("expires_in", 3599);
        if (byCode) {
            token.put("refresh_token", issue(refreshTokens));
        }
        json(exchange, 200, token);
    }

    private void drive(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        // media comes from /download/drive/v3/files/ID
        String resource = path.replaceFirst("^/download/", "/");
        String id = resource.startsWith(FILES + "/") ? resource.substring(FILES.length() + 1) : null;
        if (failing.test(method + " " + (files.containsKey(id) ? files.get(id).getString("name") : path))) {
            error(exchange, 503, "Backend Error");
        } else if (path.equals(FILES) && method.equals("GET")) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject file : files.values()) {
                if (matches(file, String.valueOf(query.get("q")))) {
                    found.add(file);
                }
            }
            // The page token is where the page starts in the list
            int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
            int to = Math.min(found.size(), from + pageSize);
            JSONObject page = new JSONObject().put("files", new JSONArray(found.subList(from, to)));
            json(exchange, 200, to < found.size() ? page.put("nextPageToken", String.valueOf(to)) : page);
        } else if (path.equals(FILES) && method.equals("POST")) {
            // Answers here ignore Drive's fields parameter and always carry the whole record,
            // parents included.
            json(exchange, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8)), new byte[0]));
        } else if (path.equals(UPLOADS) && method.equals("POST")) {
            // A resumable upload: the metadata now, the content in a PUT to the place answered.
            String upload = UUID.randomUUID().toString();
            uploads.put(upload, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + UPLOADS + "?uploadType=resumable&upload_id=" + upload);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (path.equals(UPLOADS) && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            // The whole content must come in one PUT: a Content-Range chunk is stored as the
            // complete file, with no 308 for a partial upload as Drive gives.
            json(exchange, 200, create(uploads.remove(query.get("upload_id")), body));
        } else if (files.containsKey(id) && method.equals("GET") && "media".equals(query.get("alt"))) {
            send(exchange, 200, files.get(id).getString("mimeType"), contents.get(id));
        } else if (files.containsKey(id) && method.equals("GET")) {
            json(exchange, 200, files.get(id));
        } else if (files.containsKey(id) && method.equals("DELETE")) {
            // Only this record goes and a folder's children stay, whereas Drive also deletes the
            // descendants the owner holds.
            files.remove(id);
            contents.remove(id);
            send(exchange, 204, "text/plain", new byte[0]);
        } else {
            error(exchange, 404, "Not found: " + path);
        }
    }

    private JSONObject create(JSONObject metadata, byte[] content) throws JSONException {
        String id = UUID.randomUUID().toString();
        JSONArray parents = metadata.optJSONArray("parents");
        JSONObject file = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("name", metadata.optString("name"))
                .put("mimeType", metadata.optString("mimeType", "application/octet-stream"))
                .put("parents", parents != null ? parents : new JSONArray().put("root"));
        files.put(id, file);
        contents.put(id, content);
        return file;
    }

    /** The query shapes the app sends: 'ID' in parents, mimeType='…' alternatives, name='…'. */
    private static boolean matches(JSONObject file, String q) throws JSONException {
        // Other query terms, such as trashed=false, are ignored here, where Drive would filter on
        // them; the parent test looks for the quoted id anywhere in the text of the parents array.
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        if (parent.find() && !file.getJSONArray("parents").toString().contains(JSONObject.quote(parent.group(1)))) {
            return false;
        }
        List<String> types = new ArrayList<>();
        Matcher type = Pattern.compile("mimeType='([^']*)'").matcher(q);
        while (type.find()) {
            types.add(type.group(1));
        }
        if (!types.isEmpty() && !types.contains(file.getString("mimeType"))) {
            return false;
        }
        Matcher name = Pattern.compile("(?<![A-Za-z])name='([^']*)'").matcher(q);
        return !name.find() || name.group(1).equals(file.getString("name"));
    }

    private static String issue(Set<String> issued) {
        String value = UUID.randomUUID().toString();
        issued.add(value);
        return value;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** Drive's error body: {"error": {"code": status, "message": message}}. */
    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        json(exchange, status, new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
