/*
 * Stand-in for the app's four outside servers, which can't be had here: the remote settings file
 * (config.example), the cloud tracks API (api.soundcloud.com), the archive search site
 * (freemusicarchive.org) and the media host (media.example). It answers by host name and path on
 * this machine, plain http on port 80 and https on 443; the hosts file beside it points those
 * names here. The settings file and the track catalogue are the files beside it; the audio and the
 * covers are bytes made here. The https certificate is made at start with the JDK's keytool into
 * the file named by -Djavax.net.ssl.trustStore (password: changeit), which the app then trusts.
 *
 * Run: java -Djavax.net.ssl.trustStore=target/stubs.p12 stubs/server/servers/StubServers.java
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    static final String PASSWORD = "changeit";
    static final String CLOUD = "http://api.soundcloud.com";
    static final String ARCHIVE = "http://freemusicarchive.org";
    static final String MEDIA = "http://media.example";

    /** One catalogue line: id|artist|title|seconds|has cover|streamable (yes or no each). */
    record Track(String id, String artist, String title, int seconds, boolean hasCover, boolean streamable) {
        boolean matches(String query) {
            String text = (artist + " " + title).toLowerCase(Locale.ROOT);
            String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
            return !words[0].isEmpty() && Arrays.stream(words).allMatch(text::contains);
        }
    }

    final Path dir;
    final List<Track> catalogue = new ArrayList<>();

    StubServers(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("catalogue.txt"))) {
            String[] f = line.split("\\|");
            if (f.length == 6) {
                catalogue.add(new Track(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4].equals("yes"), f[5].equals("yes")));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/server"));
    }

    /** Starts both servers; returns false when port 80 is already served (a server runs). */
    public static boolean start(Path dir) throws Exception {
        StubServers stubs = new StubServers(dir);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(80), 0);
        } catch (BindException alreadyRunning) {
            return false;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("javax.net.ssl.trustStore"))));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", stubs::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return true;
    }

    /** Makes a self-signed certificate for config.example with keytool and serves it. */
    static SSLContext sslContext(String keystore) throws Exception {
        if (keystore == null) {
            throw new IllegalStateException("set -Djavax.net.ssl.trustStore to where the certificate goes");
        }
        File file = new File(keystore);
        file.delete();
        file.getAbsoluteFile().getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "config.example", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=config.example", "-ext", "SAN=dns:config.example", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            switch (host) {
                case "config.example" -> {
                    if (path.equals("/player/settings.txt") || path.equals("/app/settings.txt")) {
                        send(exchange, 200, "text/plain", Files.readAllBytes(dir.resolve("settings.txt")));
                        return;
                    }
                }
                case "api.soundcloud.com" -> {
                    if (path.equals("/tracks.json")) {
                        cloudSearch(exchange, query);
                        return;
                    }
                    Track track = trackAt(path, "/tracks/", "/stream");
                    if (track != null) {
                        // Like SoundCloud's stream endpoint, this answers with a redirect. Here
                        // the target is the media host, which serves silentMp3 frames about as
                        // long as the catalogue's seconds rather than any recording.
                        redirect(exchange, MEDIA + "/audio/" + track.id() + ".mp3");
                        return;
                    }
                }
                case "freemusicarchive.org" -> {
                    if (path.equals("/search/")) {
                        archiveSearch(exchange, query.getOrDefault("quicksearch", ""));
                        return;
                    }
                    Track track = trackAt(path, "/music/download/", "");
                    if (track != null) {
                        redirect(exchange, MEDIA + "/audio/" + track.id() + ".mp3");
                        return;
                    }
                }
                case "media.example" -> {
                    Track track = trackAt(path, "/audio/", ".mp3");
                    if (track != null) {
                        send(exchange, 200, "audio/mpeg", silentMp3(track.seconds()));
                        return;
                    }
                    track = trackAt(path, "/covers/", ".jpg");
                    if (track != null && track.hasCover()) {
                        send(exchange, 200, "image/jpeg", cover(new Color(track.id().hashCode() & 0xffffff)));
                        return;
                    }
                    if (path.equals("/covers/cover_default.jpg")) {
                        send(exchange, 200, "image/jpeg", cover(Color.DARK_GRAY));
                        return;
                    }
                }
                default -> {
                }
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The cloud API: the tracks that hold every word of q, at most limit, for a known client_id. A
     * track that is not streamable comes without a stream_url.
     */
    void cloudSearch(HttpExchange exchange, Map<String, String> query) throws IOException {
        // A client_id counts as known only if it appears in the cloudid list that cloudIds reads
        // from the settings file. The SoundCloud API instead checks the ids of its registered
        // apps.
        if (!cloudIds().contains(query.getOrDefault("client_id", ""))) {
            send(exchange, 401, "application/json", "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        StringBuilder json = new StringBuilder("[");
        for (Track track : search(query.getOrDefault("q", ""), limit)) {
            // Each track object carries only title, stream_url (left out when the track is not
            // streamable) and artwork_url (null without a cover). The SoundCloud API's track
            // objects also carry fields such as id, duration and user, so code that reads those
            // fields finds nothing here.
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"title\":").append(quote(track.title()))
                    .append(track.streamable() ? ",\"stream_url\":" + quote(CLOUD + "/tracks/" + track.id() + "/stream") : "")
                    .append(",\"artwork_url\":")
                    .append(track.hasCover() ? quote(MEDIA + "/covers/" + track.id() + ".jpg") : "null")
                    .append('}');
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The archive's search page: one row of artist, title and download link a match. */
    void archiveSearch(HttpExchange exchange, String words) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><div class=\"results\">\n");
        for (Track track : search(words, Integer.MAX_VALUE)) {
            String artistPage = ARCHIVE + "/music/" + track.artist().replace(' ', '_') + "/";
            html.append("<div class=\"play-item\"><div class=\"playtxt\">")
                    .append("<span class=\"ptxt-artist\"><a href=\"").append(artistPage).append("\">")
                    .append(escape(track.artist())).append("</a></span>")
                    .append("<span class=\"ptxt-track\"><a href=\"").append(artistPage).append(track.id())
                    .append("/\">").append(escape(track.title())).append("</a></span></div>")
                    .append("<div class=\"playicn\"><a href=\"").append(ARCHIVE).append("/music/download/")
                    .append(track.id()).append("\" class=\"icn-arrow\" title=\"Download\"></a></div></div>\n");
        }
        send(exchange, 200, "text/html", html.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    List<Track> search(String words, int limit) {
        return catalogue.stream().filter(t -> t.matches(words)).limit(limit).toList();
    }

    /** The cloud ids that the settings file lists (`cloudid: a, b end`). */
    List<String> cloudIds() throws IOException {
        String settings = Files.readString(dir.resolve("settings.txt"));
        int start = settings.indexOf("cloudid:");
        String ids = settings.substring(start + "cloudid:".length(), settings.indexOf("end", start));
        return Arrays.stream(ids.split(",")).map(String::trim).toList();
    }

    Track trackAt(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() < prefix.length() + suffix.length()) {
            return null;
        }
        String id = path.substring(prefix.length(), path.length() - suffix.length());
        return catalogue.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    /** MPEG-1 layer III frames at 128 kbit/s and 44.1 kHz with empty audio data: silence. */
    static byte[] silentMp3(int seconds) {
        int frameBytes = 417;
        int frames = seconds * 44100 / 1152;
        byte[] audio = new byte[frames * frameBytes];
        for (int i = 0; i < frames; i++) {
            int at = i * frameBytes;
            audio[at] = (byte) 0xFF;
            audio[at + 1] = (byte) 0xFB;
            audio[at + 2] = (byte) 0x90;
            audio[at + 3] = (byte) 0xC4;
        }
        return audio;
    }

    /** A square cover of one colour. */
    static byte[] cover(Color color) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 100, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
