// Stand-in for the app's backend server (FbbApi.apiUrl ".../tgApiV1" and FbbApi.erpUrl ".../tgErpRoot"),
// which cannot be had. A small HTTP server on 127.0.0.1 that does the work from what clients send and
// keeps its state (works, images, devices, crash reports) as files in the folder it is given; an empty
// folder is first seeded from stubs/server-data. Point the app at it with
// FbbApi.apiUrl = "http://127.0.0.1:" + port + "/tgApiV1" and FbbApi.erpUrl = "http://127.0.0.1:" + port + "/tgErpRoot".
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    public static final File SEED = new File("stubs/server-data");

    private final File folder;
    private HttpServer server;

    private ApiServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free port and returns the server; port() tells which. */
    public static ApiServer start(File folder) throws IOException {
        return start(folder, 0);
    }

    public static ApiServer start(File folder, int port) throws IOException {
        ApiServer apiServer = new ApiServer(folder);
        if (!new File(folder, "works.json").exists()) {
            copyFolder(SEED, folder);
        }
        apiServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        apiServer.server.createContext("/", apiServer::handle);
        apiServer.server.setExecutor(Executors.newFixedThreadPool(4));
        apiServer.server.start();
        return apiServer;
    }

    /** Runs the server beside the app: java backend.ApiServer FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://127.0.0.1:" + apiServer.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/tgErpRoot/") && exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, path.substring("/tgErpRoot/".length()));
                return;
            }
            JSONObject result;
            switch (path) {
                case "/tgApiV1/getTrendingWorks":
                    result = getTrendingWorks(readConfig(body));
                    break;
                case "/tgApiV1/registerDevice":
                    result = registerDevice(readConfig(body));
                    break;
                case "/tgApiV1/updateCurrentAppVersionInErp":
                    result = updateAppVersion(readConfig(body));
                    break;
                case "/tgApiV1/reportAppCrash":
                    result = store("crashes.json", readConfig(body));
                    break;
                case "/tgApiV1/insertTrendingWorkAsTemplate":
                    result = insertTemplate(readMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    break;
                default:
                    reply(exchange, 404, error("Unknown request " + path));
                    return;
            }
            JSONObject reply = new JSONObject().put("success", true);
            if (result != null) {
                reply.put("result", result);
            }
            reply(exchange, 200, reply);
        } catch (Exception e) {
            reply(exchange, 200, error(e.toString()));
        }
    }

    // ---- endpoints

    /**
     * Pages over the stored works, pinned first and then newest first. showOnlyVerifiedPosts keeps
     * only verified works; the comma-joined "categories" (ids) and "captions" keep the works whose
     * category is one of them or whose caption contains one of them.
     */
    private JSONObject getTrendingWorks(JSONObject config) throws Exception {
        int pageIndex = config.optInt("pageIndex", 1);
        int pageSize = config.optInt("pageSize", 20);
        List<String> categoryIds = split(config.optString("categories", ""));
        List<String> captions = split(config.optString("captions", ""));

        List<JSONObject> matched = new ArrayList<>();
        JSONArray works = read("works.json");
        for (int i = 0; i < works.length(); i++) {
            JSONObject work = works.getJSONObject(i);
            if (config.optBoolean("showOnlyVerifiedPosts") && !work.optBoolean("isVerified")) {
                continue;
            }
            boolean filtered = !categoryIds.isEmpty() || !captions.isEmpty();
            boolean matches = categoryIds.contains(String.valueOf(work.getInt("categoryId")));
            for (String caption : captions) {
                matches |= work.getString("caption").toLowerCase().contains(caption.toLowerCase());
            }
            if (!filtered || matches) {
                matched.add(work);
            }
        }
        matched.sort((a, b) -> a.optBoolean("isPinnedPost") != b.optBoolean("isPinnedPost")
                ? (a.optBoolean("isPinnedPost") ? -1 : 1) : Long.compare(b.optLong("id"), a.optLong("id")));

        JSONArray page = new JSONArray();
        JSONArray categories = read("categories.json");
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(matched.size(), pageIndex * pageSize); i++) {
            page.put(toClient(matched.get(i), categories));
        }
        JSONObject result = new JSONObject()
                .put("pager", new JSONObject().put("pageIndex", pageIndex).put("totalNumberOfRows", matched.size())
                        .put("totalNumberOfPages", (matched.size() + pageSize - 1) / pageSize))
                .put("trendingWorks", page);
        if (pageIndex == 1) {
            result.put("categories", categories);
            result.put("mostUsedCaptions", read("captions.json"));
            if (config.optBoolean("getLatestProfileData")) {
                result.put("profileData", new JSONObject(readText("profile.json")));
            }
        }
        return result;
    }

    /** A stored work as the client reads it: image paths under /tgErpRoot and its category's name. */
    private JSONObject toClient(JSONObject work, JSONArray categories) throws JSONException {
        JSONObject out = new JSONObject(work.toString());
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("id") == work.getInt("categoryId")) {
                out.put("categoryDisplayName", categories.getJSONObject(i).getString("displayName"));
            }
        }
        if (!out.has("categoryDisplayName")) {
            out.put("categoryDisplayName", "Other");
        }
        out.put("originalImage", new JSONObject().put("url", "/" + work.getString("image"))
                .put("orientation", work.getString("orientation")).put("width", work.getInt("width")).put("height", work.getInt("height")));
        out.put("thumbnailImage", new JSONObject().put("url", "/" + work.getString("image")));
        out.remove("image");
        return out;
    }

    private JSONObject registerDevice(JSONObject config) throws Exception {
        JSONArray devices = read("devices.json");
        JSONObject device = new JSONObject(config.toString())
                .put("rowId", devices.length() + 1)
                .put("secret", UUID.randomUUID().toString())
                .put("uniqueId", "D" + (devices.length() + 1) + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        write("devices.json", devices.put(device));
        return new JSONObject().put("rowId", device.getLong("rowId")).put("secret", device.getString("secret"))
                .put("uniqueId", device.getString("uniqueId"));
    }

    private JSONObject updateAppVersion(JSONObject config) throws Exception {
        JSONArray devices = read("devices.json");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("uniqueId").equals(config.optString("deviceUniqueId"))) {
                devices.getJSONObject(i).put("currentAppVersion", config.getString("currentAppVersion"));
                write("devices.json", devices);
                return null;
            }
        }
        throw new IllegalArgumentException("Unknown device " + config.optString("deviceUniqueId"));
    }

    private JSONObject store(String name, JSONObject config) throws Exception {
        write(name, read(name).put(config));
        return null;
    }

    /** Stores the uploaded PNG and its fields as a new work; "setAsTrending" 1 lists it as verified. */
    private JSONObject insertTemplate(Map<String, byte[]> parts) throws Exception {
        JSONArray works = read("works.json");
        long id = 1;
        for (int i = 0; i < works.length(); i++) {
            id = Math.max(id, works.getJSONObject(i).getLong("id") + 1);
        }
        String image = "images/work_" + id + ".png";
        Files.write(new File(folder, image).toPath(), parts.get("file"));
        JSONObject work = new JSONObject()
                .put("id", id)
                .put("uniqueId", "tw_" + id)
                .put("caption", text(parts, "caption"))
                .put("configuration", text(parts, "configuration"))
                .put("numberOfFavorites", 0)
                .put("categoryId", Integer.parseInt(text(parts, "category")))
                .put("isVerified", "1".equals(text(parts, "setAsTrending")))
                .put("hasTransparency", true)
                .put("orientation", "landscape".equals(text(parts, "orientation")) ? "LANDSCAPE" : "PORTRAIT")
                .put("width", Integer.parseInt(text(parts, "width")))
                .put("height", Integer.parseInt(text(parts, "height")))
                .put("image", image)
                .put("uploadedBy", text(parts, "deviceRegistrationCode"));
        write("works.json", works.put(work));
        return new JSONObject().put("id", id);
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(folder, relative);
        if (relative.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", relative.endsWith(".gif") ? "image/gif" : "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- request and reply formats

    /** The form body is source=<url-encoded {"config":{...}}>. */
    private static JSONObject readConfig(byte[] body) throws JSONException {
        for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("source=")) {
                JSONObject config = new JSONObject(URLDecoder.decode(field.substring("source=".length()), StandardCharsets.UTF_8)).optJSONObject("config");
                return config == null ? new JSONObject() : config;
            }
        }
        return new JSONObject();
    }

    private static Map<String, byte[]> readMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            int nameAt = headers.indexOf("name=\"") + "name=\"".length();
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            start = next + 2;
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> split(String csv) {
        List<String> values = new ArrayList<>();
        for (String value : csv.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    // ---- state files

    private JSONArray read(String name) throws IOException, JSONException {
        File file = new File(folder, name);
        return file.exists() ? new JSONArray(readText(name)) : new JSONArray();
    }

    private String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, JSONArray value) throws IOException, JSONException {
        // Written aside and moved in place, so a reader never sees a half-written file.
        File part = new File(folder, name + ".part");
        Files.write(part.toPath(), value.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void copyFolder(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copyFolder(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
