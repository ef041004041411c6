/*
 * Stand-in for the game's server, which can't be had here. Run as a JVM of its own:
 *     java stubs/server/GameServer.java <log file>
 * It answers on 127.0.0.1 what the app asks for, from the data beside this file:
 *   https://startup.moviequiz.example/guessmovie/startup       the device's uuid
 *   https://api.example/qs/1.1.0/getStillsForQuiz              a page of a game's stills (movies.tsv)
 *   https://api.example/qs/1.1.0/getLoadingImage               the advert of the locale (advert_<locale>.json)
 *   https://api.example/qs/1.1.0/advertCounter                 counts the advert's views
 *   https://api.example/qs/1.1.0/setGameOverData               keeps the unused stills posted at game over
 *   http://st.moviequiz.example/images/...                     placeholder images of the stills and adverts
 * The qs requests must carry the app's signature, and a uuid that the startup request gave out
 * (or none). Every request is appended to the log file.
 * The app reaches it through the hosts file and the trust store (server.p12) beside this file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    private static final String QS = "/qs/1.1.0/";
    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final int PAGE_SIZE = 20;
    private static final Pattern STILL = Pattern.compile("/images/guess_kadr_qs/(480|960)/(\\d+)_still\\.png");

    private static Path dir;
    private static Path log;
    private static final List<String[]> movies = new ArrayList<>();
    private static final Map<String, Integer> advertViews = new ConcurrentHashMap<>();
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> gameStart = new ConcurrentHashMap<>();
    private static int dealt;

    public static void main(String[] args) throws Exception {
        dir = Path.of("stubs/server");
        log = Path.of(args.length > 0 ? args[0] : "target/game-server.log");
        Files.createDirectories(log.toAbsolutePath().getParent());
        Files.writeString(log, "");
        for (String line : Files.readAllLines(dir.resolve("movies.tsv"))) {
            if (!line.isBlank()) {
                movies.add(line.split("\t"));
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", GameServer::api);
        https.setExecutor(Executors.newCachedThreadPool());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", GameServer::images);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("game server stand-in listening on 127.0.0.1:443 and :80");
    }

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(ex, body);
        if (path.equals("/guessmovie/startup")) {
            String uuid = param(query, "uuid").isEmpty() ? UUID.randomUUID().toString() : param(query, "uuid");
            devices.add(uuid);
            send(ex, 200, "{\"uuid\":{\"value\":\"" + uuid + "\"}}");
        } else if (!path.startsWith(QS)) {
            send(ex, 404, "{}");
        } else if (path.equals(QS + "advertCounter")) {
            int views = advertViews.merge(param(query, "advert"), 1, Integer::sum);
            send(ex, 200, "{\"views\":" + views + "}");
        } else if (!signed(path.substring(QS.length()), query)
                || !(param(query, "uuid").isEmpty() || devices.contains(param(query, "uuid")))) {
            // An unsigned request, or one from a device that never started up here, is refused.
            send(ex, 403, "");
        } else if (path.equals(QS + "getStillsForQuiz")) {
            send(ex, 200, "{\"data\":{\"stills\":" + stills(param(query, "uuid"), Integer.parseInt(param(query, "page"))) + "}}");
        } else if (path.equals(QS + "getLoadingImage")) {
            Path advert = dir.resolve("advert_" + ex.getRequestHeaders().getFirst("Content-Lang") + ".json");
            send(ex, 200, Files.exists(advert)
                    ? "{\"resultCode\":\"0\",\"data\":" + Files.readString(advert) + "}" : "{\"resultCode\":\"1\"}");
        } else if (path.equals(QS + "setGameOverData") && ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "{\"resultCode\":\"0\"}");
        } else {
            send(ex, 404, "{}");
        }
    }

    /** The app signs "<method>?<query without key>" followed by the salt, as an MD5 hex "key". */
    private static boolean signed(String method, String query) {
        StringBuilder rest = new StringBuilder();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty() && !pair.startsWith("key=")) {
                rest.append(rest.length() == 0 ? "" : "&").append(pair);
            }
        }
        return md5(method + "?" + rest + SIGN_SALT).equals(param(query, "key"));
    }

    /**
     * Page N of a device's game. Each game (page 0) starts after the last still dealt, so that a new
     * game brings stills that were not dealt lately; the list is dealt round and round.
     */
    private static synchronized String stills(String device, int page) {
        if (page == 0) {
            gameStart.put(device, dealt);
        }
        int from = gameStart.getOrDefault(device, 0) + page * PAGE_SIZE;
        dealt = Math.max(dealt, from + PAGE_SIZE);
        StringBuilder json = new StringBuilder("[");
        for (int n = from; n < from + PAGE_SIZE; n++) {
            int i = n % movies.size();
            String id = movies.get(i)[0];
            int correct = Integer.parseInt(id) % 4;
            json.append(json.length() > 1 ? "," : "").append("{\"stillImage\":\"[width]/").append(id)
                    .append("_still.png\",\"responseOptions\":[");
            for (int k = 0; k < 4; k++) {
                // The three wrong titles are movies a fixed distance away in the list.
                String[] m = movies.get((i + (k - correct + 4) % 4 * 13) % movies.size());
                json.append(k > 0 ? "," : "").append("{\"name\":\"").append(m[1].replace("\"", "\\\""))
                        .append("\",\"year\":\"").append(m[2]).append("\",\"isCorrectAnswer\":\"")
                        .append(k == correct ? 1 : 0).append("\"}");
            }
            json.append("]}");
        }
        return json.append("]").toString();
    }

    private static void images(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        log(ex, "");
        Matcher still = STILL.matcher(path);
        if (still.matches() && movies.stream().anyMatch(m -> m[0].equals(still.group(2)))) {
            int width = Integer.parseInt(still.group(1));
            sendPng(ex, width, width * 9 / 16, still.group(2));
        } else if (path.matches("/images/advert/[a-z_]+\\.png") && advertNamed(path)) {
            sendPng(ex, 480, 270, "Advert");
        } else {
            send(ex, 404, "");
        }
    }

    private static boolean advertNamed(String path) throws IOException {
        try (var files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.getFileName().toString().startsWith("advert_") && Files.readString(p).contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A placeholder: one colour taken from the label, with the label written on it. */
    private static void sendPng(HttpExchange ex, int w, int h, String label) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((label.hashCode() * 0.618f) % 1, 0.6f, 0.5f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 4));
        g.drawString(label, w / 10, h * 3 / 5);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void log(HttpExchange ex, String body) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                + " | User-Agent: " + ex.getRequestHeaders().getFirst("User-Agent")
                + " | Content-Lang: " + ex.getRequestHeaders().getFirst("Content-Lang")
                + " | Image-Width: " + ex.getRequestHeaders().getFirst("Image-Width")
                + " | " + body.replace("\n", " ") + "\n";
        Files.writeString(log, line, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
