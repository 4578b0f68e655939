// Stand-in for the ad network's servers (ads, reports, update info), not the real network: a plain
// server on 127.0.0.1 at the three ports that AdNetwork names, with its ads and update info from
// stubs/data.txt and the files the ads point at (icon, ad page, app file) from stubs/www.
// Start it with: java stubs/adserver/AdServer.java (stubs/hosts maps the hosts to this machine).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    static final int[] PORTS = {6021, 6022, 6023};
    static final Path DIR = Paths.get("stubs");
    /** How many active ads a device is given at the most. */
    static final int ADS_PER_DEVICE = 2;
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern GID = Pattern.compile("\"gid\"\\s*:\\s*\"([^\"]*)\"");

    /** The data fields of every report posted, in order. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The paths asked for, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Set<String>> given = new HashMap<>();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static ExecutorService executor;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in ad server on 127.0.0.1:6021, 6022, 6023");
    }

    /** Starts the three servers with nothing given out and no report kept. */
    public static synchronized void start() throws IOException {
        stop();
        reports.clear();
        requests.clear();
        given.clear();
        executor = Executors.newCachedThreadPool();
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", AdServer::handle);
            server.setExecutor(executor);
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (executor != null) executor.shutdownNow();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (!path.endsWith(".do")) {
                serveFile(exchange, path.substring(1));
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String mid = form.getOrDefault("mid", "");
            Set<String> gids = new HashSet<>(quoted(form.getOrDefault("gids", "")));
            String answer;
            switch (path) {
                case "/pgetad.do":
                case "/getadDebug.do":
                case "/pregetad.do":
                    // A get asks for what the device lacks of its share, a pre-get for one ad a gid it names;
                    // none left is 1.
                    int max = path.equals("/pregetad.do") ? gids.size() : ADS_PER_DEVICE - Integer.parseInt(form.getOrDefault("count", "0"));
                    List<String> ads = giveAds(mid, gids, max);
                    answer = ads.isEmpty() ? "1" : "[" + String.join(",", ads) + "]";
                    break;
                case "/pcheckvalid.do":
                    List<String> invalid = new ArrayList<>();
                    Set<String> known = new HashSet<>();
                    for (String ad : dataLines("ad ")) known.add(gidOf(ad));
                    for (String gid : gids) {
                        if (!known.contains(gid)) invalid.add("\"" + gid + "\"");
                    }
                    answer = "{\"invalidids\":[" + String.join(",", invalid) + "],\"ads\":["
                            + String.join(",", giveAds(mid, gids, ADS_PER_DEVICE - gids.size() + invalid.size())) + "]}";
                    break;
                case "/ppostdata.do":
                    String data = form.get("data");
                    if (data == null || data.isEmpty()) {
                        answer = "0";
                    } else {
                        reports.add(data);
                        System.out.println("report from " + mid + ": " + data);
                        answer = "1";
                    }
                    break;
                case "/pkup.do":
                    answer = dataLines("update ").get(0);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    // At most max ads this device has not been given yet, leaving out the gids it names; they count as given.
    private static synchronized List<String> giveAds(String mid, Set<String> exclude, int max) throws IOException {
        Set<String> had = given.computeIfAbsent(mid, k -> new HashSet<>());
        List<String> ads = new ArrayList<>();
        for (String ad : dataLines("ad ")) {
            String gid = gidOf(ad);
            if (ads.size() < max && !exclude.contains(gid) && had.add(gid)) ads.add(ad);
        }
        return ads;
    }

    private static String gidOf(String ad) {
        Matcher m = GID.matcher(ad);
        return m.find() ? m.group(1) : "";
    }

    private static List<String> dataLines(String kind) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("data.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith(kind)) lines.add(line.substring(kind.length()).trim());
        }
        return lines;
    }

    private static List<String> quoted(String json) {
        List<String> values = new ArrayList<>();
        Matcher m = QUOTED.matcher(json);
        while (m.find()) values.add(m.group(1));
        return values;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // A file of stubs/www, or just the bytes a "Range: bytes=a-b" asks for, with 206.
    private static void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = DIR.resolve("www").resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(DIR.resolve("www")) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
        exchange.getResponseHeaders().set("Content-Type", type);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, bytes, null);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(bytes, from, part, 0, part.length);
        send(exchange, 206, part, "bytes " + from + "-" + to + "/" + bytes.length);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentRange) throws IOException {
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
