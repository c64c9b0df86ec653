/*
 * Stand-in server, compiled for the tests and the start only. It replaces what can't be had here:
 * the service's backend (https://backend.example, https://backend-host.example,
 * https://billing-backend.example), YouTube watch pages and VK video pages, the videos being the
 * JSON files in stubs/videos. HTTPS on 127.0.0.1:443 with the key in stubs/server.p12; stubs/hosts
 * points those hosts here. Every device is unpaid until a test marks its ID paid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** The paths asked for, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static final Set<String> paidIds = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> lists = new ConcurrentHashMap<>();
    private static final Path videos = Paths.get("stubs", "videos");
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Paths.get("stubs", "server.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets the paid devices, the kept lists and the calls. */
    public static void reset() {
        paidIds.clear();
        lists.clear();
        calls.clear();
    }

    /** Only a test marks a device paid, by the ID ("mac") it posts. */
    public static void markPaid(String deviceId) {
        paidIds.add(deviceId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(path);
        String reply;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        try {
            switch (path) {
                case "/common/go_android_local.php":
                    reply = config(new JSONObject(body));
                    break;
                case "/scripts/process_upload_blob.php":
                    reply = upload(body);
                    break;
                case "/common/scripts/check_plist.php":
                    reply = lists.containsKey(new JSONObject(body).optString("user")) ? "1" : "0";
                    break;
                case "/billing/android/check_mac.php":
                    reply = paidIds.contains(new JSONObject(body).optString("mac")) ? "registered" : "unregistered";
                    break;
                case "/billing/android/checkout.php":
                    reply = paidIds.contains(new JSONObject(body).optString("mac")) ? "success" : "not paid";
                    break;
                case "/common/scripts/lock_mac.php":
                case "/billing/android/deactivate.php":
                    reply = "OK";
                    break;
                case "/watch":
                    type = "text/html; charset=utf-8";
                    reply = youtubePage(exchange.getRequestURI().getQuery().replaceFirst("^v=", ""));
                    break;
                default:
                    Path video = videos.resolve("vk-" + path.substring(1) + ".json");
                    if (exchange.getRequestHeaders().getFirst("Host").startsWith("vk.com") && Files.exists(video)) {
                        type = "text/html; charset=utf-8";
                        reply = "<html><body><script>var playerConfig = {\"player\":{\"params\":["
                                + Files.readString(video) + "]}};</script></body></html>";
                    } else {
                        status = 404;
                        reply = "not found";
                    }
            }
        } catch (JSONException e) {
            status = 400;
            reply = "bad request";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The device's config: unpaid devices are user "default". */
    private static String config(JSONObject post) throws JSONException {
        String id = post.optString("mac");
        boolean paid = paidIds.contains(id);
        JSONObject config = new JSONObject();
        config.put("user", paid ? id : "default");
        config.put("status", paid ? "active" : "");
        config.put("serial", post.optString("serial"));
        config.put("private", "0");
        config.put("extUrl", URLDecoder.decode(post.optString("extUrl"), StandardCharsets.UTF_8));
        for (String key : new String[] {"epgUrl", "gpToken", "vkToken", "epgId", "secret"}) {
            config.put(key, "");
        }
        config.put("newVersion", "0");
        config.put("macLock", "0");
        config.put("localXml", "0");
        config.put("plistUpdate", "1");
        return config.toString();
    }

    /**
     * The JSON header, then a part after each "#EXTPLIST" line: M3U entries and the plain lines
     * "group,NAME" and "ext,NAME,LINK". Answers [sections, channels...] and keeps it for the user.
     */
    private static String upload(String body) throws JSONException {
        String[] parts = body.split("\n#EXTPLIST\n");
        JSONObject header = new JSONObject(parts[0]);
        JSONArray sections = new JSONArray();
        JSONArray list = new JSONArray().put(sections);
        String name = null;
        for (int p = 1; p < parts.length; p++) {
            for (String line : parts[p].split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    name = line.substring(line.lastIndexOf(',') + 1).trim();
                } else if (line.startsWith("group,")) {
                    sections.put(new JSONObject().put("name", line.substring(6)).put("pos", list.length() - 1));
                } else if (line.startsWith("ext,") && line.lastIndexOf(',') > 3) {
                    addChannel(list, line.substring(4, line.lastIndexOf(',')), line.substring(line.lastIndexOf(',') + 1));
                } else if (name != null && !line.isEmpty() && !line.startsWith("#")) {
                    addChannel(list, name, line);
                    name = null;
                }
            }
        }
        String answer = list.toString();
        lists.put(header.optString("user"), answer);
        return answer;
    }

    private static void addChannel(JSONArray list, String name, String url) throws JSONException {
        JSONArray sections = list.getJSONArray(0);
        if (sections.length() == 0) {
            sections.put(new JSONObject().put("name", "Channels").put("pos", 0));
        }
        list.put(new JSONObject().put("name", name).put("url", url));
    }

    /** A watch page with the video's player response; an unknown video's status is not OK. */
    private static String youtubePage(String id) throws IOException {
        Path video = videos.resolve("youtube-" + id + ".json");
        String response = Files.exists(video) ? Files.readString(video)
                : "{\"playabilityStatus\":{\"status\":\"ERROR\",\"reason\":\"Video unavailable\"}}";
        // Only this one script is served, whereas a real YouTube watch page holds much more markup
        // and script around the player response.
        return "<html><head><script>var ytInitialPlayerResponse = " + response + ";</script></head><body></body></html>";
    }
}
