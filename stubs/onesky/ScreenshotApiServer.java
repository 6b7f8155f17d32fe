/*
 * Stand-in for OneSky's screenshot API, which can't be reached from here: a small server on this
 * machine, not OneSky's. It answers POST /1/projects/{project}/screenshots/ for the one project,
 * api key and secret that it is started with, checks api_key and dev_hash (md5 of timestamp +
 * secret), and keeps each screenshot that it receives in a folder and in memory.
 *
 * Start: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=onesky.ScreenshotApiServer \
 *            -Dexec.arguments=PORT,PROJECT_ID,API_KEY,API_SECRET,FOLDER
 */
package onesky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenshotApiServer {
    private static final String PNG_DATA_PREFIX = "data:image/png;base64,";

    private final HttpServer server;
    private final String projectId;
    private final String apiKey;
    private final String apiSecret;
    private final File folder;
    private final List<JSONObject> screenshots = new CopyOnWriteArrayList<>();

    public ScreenshotApiServer(int port, String projectId, String apiKey, String apiSecret, File folder)
            throws IOException {
        this.projectId = projectId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Each screenshot received so far: name, image and tags, as posted. */
    public List<JSONObject> getScreenshots() {
        return screenshots;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = receive(exchange);
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
        }
        byte[] body = ("{\"meta\":{\"status\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int receive(HttpExchange exchange) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().equals("/1/projects/" + projectId + "/screenshots/")) {
            return 404;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!apiKey.equals(query.get("api_key"))
                || !md5(query.get("timestamp") + apiSecret).equals(query.get("dev_hash"))) {
            return 401;
        }

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray posted = new JSONObject(body).getJSONArray("screenshots");
        List<JSONObject> received = new ArrayList<>();
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject screenshot = posted.getJSONObject(i);
            screenshot.getString("name");
            String image = screenshot.getString("image");
            if (!image.startsWith(PNG_DATA_PREFIX)) {
                throw new IllegalArgumentException("image is not a PNG data URL");
            }
            images.add(Base64.getDecoder().decode(image.substring(PNG_DATA_PREFIX.length())));
            JSONArray tags = screenshot.getJSONArray("tags");
            for (int j = 0; j < tags.length(); j++) {
                JSONObject tag = tags.getJSONObject(j);
                tag.getString("key");
                tag.getInt("x");
                tag.getInt("y");
                tag.getInt("width");
                tag.getInt("height");
            }
            received.add(screenshot);
        }

        folder.mkdirs();
        for (int i = 0; i < received.size(); i++) {
            JSONObject screenshot = received.get(i);
            String name = (screenshots.size() + 1) + "-" + screenshot.getString("name").replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(folder, name + ".png").toPath(), images.get(i));
            Files.write(new File(folder, name + ".json").toPath(),
                    screenshot.getJSONArray("tags").toString().getBytes(StandardCharsets.UTF_8));
            screenshots.add(screenshot);
        }
        return 201;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ScreenshotApiServer server = new ScreenshotApiServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
                new File(args[4]));
        System.out.println("OneSky screenshot API stand-in on http://127.0.0.1:" + server.getPort());
    }
}
