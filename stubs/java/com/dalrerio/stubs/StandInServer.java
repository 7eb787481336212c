/*
 * STAND-IN, not the real servers: the app's servers can't be had on this machine. One HTTPS server
 * on 127.0.0.1:443 answers, by Host header, for broadcast.example (the schedule API), tvhub.example
 * (public playback session, sources, the token resolver, ad creatives, thumbnails), a
 * *.googlevideo.com media host, updates.example (app updates) and tv-portal.example (the analytics
 * page). Its answers are computed from stubs/lineup.json, stubs/release.json, the sample media, the
 * update APK that stubs/prepare.sh builds, and the current time. The names reach it through
 * stubs/hosts (-Djdk.net.hosts.file) and its certificate through target/stubs/truststore.p12.
 */
package com.dalrerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final String MEDIA_HOST = "rr1---sn-standin.googlevideo.com";
    /** Every request as "HOST METHOD PATH?QUERY [Range] -> STATUS", in arrival order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Moves the server's clock, as time passing on the real server would. */
    public static volatile long clockOffsetMillis;
    /** The token resolver's own token; without one it refuses every request. */
    public static volatile String resolverToken;
    private static StandInServer running;

    private final File root;
    private final JSONObject lineup;
    private final List<Channel> channels = new ArrayList<>();
    private final long startedAt = Instant.now().getEpochSecond();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private HttpsServer server;

    /** Starts the one server of this process, or returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer(new File(System.getProperty("stand.in.root", ".")));
        return running;
    }

    /** Takes the server down, as an outage would; a later start forgets its sessions. */
    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    private StandInServer(File root) throws Exception {
        this.root = root;
        lineup = new JSONObject(read(new File(root, "stubs/lineup.json")));
        JSONObject programmes = lineup.getJSONObject("programmes");
        Map<String, Integer> numbers = new HashMap<>();
        long epoch = Instant.parse(lineup.getString("epoch")).getEpochSecond();
        JSONArray series = lineup.getJSONArray("channels");
        for (int s = 0; s < series.length(); s++) {
            JSONObject entry = series.getJSONObject(s);
            for (int n = 1; n <= entry.getInt("count"); n++) {
                Channel channel = new Channel();
                channel.language = entry.getString("language");
                channel.id = channel.language + "-" + entry.getString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + n;
                channel.name = entry.getString("name") + (entry.getInt("count") > 1 ? " " + n : "");
                channel.localized = entry.has("localizedName") ? entry.getString("localizedName") + (entry.getInt("count") > 1 ? " " + n : "") : null;
                channel.category = entry.getString("category");
                channel.diagnostic = entry.optBoolean("diagnostic");
                channel.number = numbers.merge(channel.language, 1, Integer::sum);
                // Channels start their loops a little apart, so they don't all change at once; an
                // off-air channel has nothing until its first start.
                channel.origin = entry.has("offAirSeconds") ? startedAt + entry.getLong("offAirSeconds") : epoch + 137L * channels.size();
                channel.offAir = entry.has("offAirSeconds");
                JSONArray list = programmes.getJSONArray(entry.getString("programmes"));
                for (int p = 0; p < list.length(); p++) {
                    JSONArray row = list.getJSONArray(p);
                    Programme programme = new Programme();
                    programme.title = row.getString(0);
                    programme.seconds = row.getLong(1);
                    programme.views = row.getLong(2);
                    programme.sourceSeconds = row.getLong(3);
                    programme.creative = row.optString(4, "");
                    programme.videoId = programme.creative.isEmpty() ? videoId(channel.id + ":" + p) : programme.creative;
                    channel.programmes.add(programme);
                }
                channels.add(channel);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(root, "target/stubs/server.p12"))) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
    }

    static final class Programme { String title, videoId, creative; long seconds, views, sourceSeconds; }

    static final class Channel {
        String id, name, localized, category, language; int number; long origin; boolean diagnostic, offAir;
        final List<Programme> programmes = new ArrayList<>();
    }

    /** One broadcast: a programme of a channel at a start time. */
    static final class Broadcast {
        final Channel channel; final Programme programme; final long start;
        Broadcast(Channel channel, Programme programme, long start) { this.channel = channel; this.programme = programme; this.start = start; }
        String id() { return "b_" + channel.id + "_" + start; }
        long end() { return start + programme.seconds; }
    }

    long now() { return (System.currentTimeMillis() + clockOffsetMillis) / 1000; }

    /** The channel's broadcasts that overlap [from, to), in time order. */
    static List<Broadcast> broadcasts(Channel channel, long from, long to) {
        List<Broadcast> result = new ArrayList<>();
        long cycle = 0;
        for (Programme programme : channel.programmes) cycle += programme.seconds;
        long start = channel.origin;
        if (from > start) start += (from - start) / cycle * cycle;
        for (int index = 0; start < to; index = (index + 1) % channel.programmes.size()) {
            Programme programme = channel.programmes.get(index);
            if (start + programme.seconds > from) result.add(new Broadcast(channel, programme, start));
            start += programme.seconds;
        }
        return result;
    }

    Broadcast current(Channel channel) {
        long now = now();
        for (Broadcast broadcast : broadcasts(channel, now, now + 1)) if (broadcast.start <= now) return broadcast;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = host(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (host.equals("broadcast.example") && path.equals("/api/v1/lineup")) json(exchange, lineup(query));
            else if (host.equals("broadcast.example") && path.equals("/api/v1/home")) json(exchange, home(query.getOrDefault("language", "en")));
            else if (host.equals("broadcast.example") && path.matches("/api/v1/channels/[^/]+/now")) now(exchange, path.split("/")[4]);
            else if (host.equals("tvhub.example") && path.equals("/api/playback/session")) session(exchange);
            else if (host.equals("tvhub.example") && path.equals("/api/playback/source")) source(exchange, query);
            else if (host.equals("tvhub.example") && path.startsWith("/resolve/")) resolve(exchange, path.substring(9));
            else if (host.equals("tvhub.example") && path.matches("/api/v1/ad-creatives/ad_[a-f0-9]{24}/media")) creative(exchange, path.split("/")[4]);
            else if (host.equals("tvhub.example") && path.matches("/api/v1/thumbnails/[A-Za-z0-9_-]+\\.png")) thumbnail(exchange, path);
            else if (host.equals(MEDIA_HOST) && path.equals("/videoplayback")) media(exchange, query);
            else if (host.equals("updates.example") && path.equals("/api/v1/app-updates")) json(exchange, update(query));
            else if (host.equals("updates.example") && path.startsWith("/api/app-updates/apk/")) apk(exchange, path.substring(21));
            else if (host.equals("tv-portal.example") && path.equals("/app-analytics.html")) send(exchange, 200, "text/html",
                "<!doctype html><script>window.DALRERIOAnalytics={event:function(e){console.log(JSON.stringify(e))}}</script>".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<Channel> language(String code) {
        List<Channel> result = new ArrayList<>();
        for (Channel channel : channels) if (channel.language.equals(code)) result.add(channel);
        return result;
    }

    JSONObject lineup(Map<String, String> query) throws Exception {
        String language = query.getOrDefault("language", "en");
        if (language(language).isEmpty()) language = "en";
        String category = query.getOrDefault("category", "");
        int limit = Math.max(1, Integer.parseInt(query.getOrDefault("limit", "50")));
        int cursor = Math.max(0, Integer.parseInt(query.getOrDefault("cursor", "0")));
        boolean onAirOnly = "true".equals(query.get("onAirOnly"));
        List<Channel> matching = new ArrayList<>();
        Set<String> categories = new TreeSet<>();
        for (Channel channel : language(language)) {
            if (!channel.diagnostic) categories.add(channel.category);
            if (category.isEmpty() || channel.category.equals(category)) matching.add(channel);
        }
        // The page that holds the asked-for channel, when it is in this list.
        for (int index = 0; index < matching.size(); index++)
            if (matching.get(index).id.equals(query.get("channelId"))) cursor = index / limit * limit;
        if (cursor >= matching.size()) cursor = 0;
        JSONArray published = new JSONArray(), programs = new JSONArray();
        long now = now();
        for (Channel channel : matching.subList(cursor, Math.min(matching.size(), cursor + limit))) {
            JSONObject item = new JSONObject().put("id", channel.id).put("name", channel.name).put("displayName", channel.name)
                .put("number", channel.number).put("category", channel.category).put("diagnostic", channel.diagnostic);
            if (channel.localized != null) item.put("localizedNames", new JSONObject().put(channel.language, channel.localized));
            published.put(item);
            for (Broadcast broadcast : broadcasts(channel, onAirOnly ? now : now - 10800, now + 10800)) programs.put(row(broadcast));
        }
        JSONArray languages = lineup.getJSONArray("languages");
        return new JSONObject().put("languageCode", language).put("cursor", cursor)
            .put("nextCursor", cursor + limit < matching.size() ? (Object) (cursor + limit) : JSONObject.NULL)
            .put("totalChannels", matching.size()).put("scheduleRevision", lineup.getLong("revision"))
            .put("languages", languages).put("categories", new JSONArray(categories)).put("channels", published).put("programs", programs);
    }

    JSONObject row(Broadcast broadcast) throws Exception {
        Programme programme = broadcast.programme;
        boolean advert = !programme.creative.isEmpty();
        JSONObject source = advert
            ? new JSONObject().put("type", "mp4").put("url", "https://tvhub.example/api/v1/ad-creatives/" + programme.creative + "/media")
            : new JSONObject().put("type", "youtube").put("videoId", programme.videoId).put("inPointSeconds", 0);
        return new JSONObject().put("channelId", broadcast.channel.id).put("broadcastId", broadcast.id()).put("title", programme.title)
            .put("startsAtUtc", Instant.ofEpochSecond(broadcast.start).toString()).put("endsAtUtc", Instant.ofEpochSecond(broadcast.end()).toString())
            .put("durationSeconds", programme.seconds).put("viewCount", programme.views).put("sourceDurationSeconds", programme.sourceSeconds)
            .put("isAdvertisement", advert).put("thumbnail", "https://tvhub.example/api/v1/thumbnails/" + programme.videoId + ".png").put("source", source);
    }

    JSONObject home(String language) throws Exception {
        JSONArray items = new JSONArray();
        for (Channel channel : language(language)) {
            Broadcast broadcast = channel.diagnostic ? null : current(channel);
            if (broadcast == null) continue;
            items.put(new JSONObject().put("id", channel.id).put("number", channel.number).put("name", channel.name)
                .put("displayName", channel.localized == null ? channel.name : channel.localized).put("category", channel.category).put("current", row(broadcast)));
        }
        return new JSONObject().put("items", items);
    }

    private void now(HttpExchange exchange, String id) throws Exception {
        for (Channel channel : channels) {
            if (!channel.id.equals(id)) continue;
            Broadcast broadcast = current(channel);
            json(exchange, new JSONObject().put("current", broadcast == null ? JSONObject.NULL : row(broadcast)));
            return;
        }
        send(exchange, 404, "text/plain", "Unknown channel".getBytes(StandardCharsets.UTF_8));
    }

    /** The public visitor session: any visitor gets one. */
    private void session(HttpExchange exchange) throws Exception {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.add(value);
        exchange.getResponseHeaders().add("Set-Cookie", "dalrerio_trial=" + value + "; Path=/; Secure; HttpOnly; Max-Age=86400");
        json(exchange, new JSONObject().put("visitor", true));
    }

    private void source(HttpExchange exchange, Map<String, String> query) throws Exception {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        // The session passes only when the Cookie header begins with the trial cookie. A client
        // sends every cookie for the host in one header, in an order it chooses, so a header with
        // another cookie first is refused here even when it carries a valid trial cookie.
        if (!cookie.startsWith("dalrerio_trial=") || !sessions.contains(cookie.substring(15).split(";")[0])) {
            send(exchange, 403, "text/plain", "Playback session required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String broadcastId = query.getOrDefault("broadcastId", "");
        for (Channel channel : channels) {
            if (!channel.id.equals(query.get("channelId")) || !broadcastId.startsWith("b_" + channel.id + "_")) continue;
            long start = Long.parseLong(broadcastId.substring(channel.id.length() + 3));
            for (Broadcast broadcast : broadcasts(channel, start, start + 1))
                if (broadcast.start == start) { json(exchange, stream(broadcast.programme.videoId)); return; }
        }
        send(exchange, 404, "text/plain", "Unknown broadcast".getBytes(StandardCharsets.UTF_8));
    }

    JSONObject stream(String videoId) throws Exception {
        long expires = now() + 21600;
        return new JSONObject().put("id", videoId).put("expiresAt", expires)
            .put("url", "https://" + MEDIA_HOST + "/videoplayback?id=" + videoId + "&expire=" + expires);
    }

    /** The token resolver of preview builds, which knows only the token it was given. */
    private void resolve(HttpExchange exchange, String id) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) { send(exchange, 401, "text/plain", "Token required".getBytes(StandardCharsets.UTF_8)); return; }
        String token = resolverToken;
        if (token == null || !authorization.equals("Bearer " + token)) { send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8)); return; }
        for (Channel channel : channels)
            for (Programme programme : channel.programmes) {
                // A creative resolves to its own first-party media, not to the media host.
                if (programme.creative.equals(id)) { json(exchange, stream(id).put("url", "https://tvhub.example/api/v1/ad-creatives/" + id + "/media")); return; }
                if (programme.videoId.equals(id)) { json(exchange, stream(id)); return; }
            }
        send(exchange, 404, "text/plain", "Unknown video".getBytes(StandardCharsets.UTF_8));
    }

    private void creative(HttpExchange exchange, String id) throws Exception {
        for (Channel channel : channels)
            for (Programme programme : channel.programmes)
                if (programme.creative.equals(id)) { file(exchange, new File(root, "stubs/media/sample.mp4"), "video/mp4"); return; }
        send(exchange, 404, "text/plain", "Unknown creative".getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange, Map<String, String> query) throws Exception {
        if (Long.parseLong(query.getOrDefault("expire", "0")) < now()) {
            send(exchange, 403, "text/plain", "Expired".getBytes(StandardCharsets.UTF_8));
            return;
        }
        file(exchange, new File(root, "stubs/media/sample.mp4"), "video/mp4");
    }

    /** A small image in a colour of its own for each id. */
    private void thumbnail(HttpExchange exchange, String path) throws Exception {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int hue = path.hashCode();
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) image.setRGB(x, y, Color.HSBtoRGB((hue & 255) / 255f, 0.5f, 0.6f));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    JSONObject update(Map<String, String> query) throws Exception {
        JSONObject release = new JSONObject(read(new File(root, "stubs/release.json")));
        File apk = new File(root, "target/stubs/update.apk");
        byte[] signer = Files.readAllBytes(new File(root, "target/stubs/signer.cer").toPath());
        long asker = Long.parseLong(query.getOrDefault("versionCode", "0"));
        int sdk = Integer.parseInt(query.getOrDefault("sdk", "0"));
        boolean available = release.getString("packageName").equals(query.get("packageName")) && asker < release.getLong("versionCode")
            && sdk >= release.getInt("minSdkVersion") && sdk <= release.getInt("maxSdkVersion")
            && (!query.containsKey("distribution") || release.getString("distribution").equals(query.get("distribution")));
        if (!available) return new JSONObject().put("updateAvailable", false);
        release.put("downloadUrl", "https://updates.example/api/app-updates/apk/" + release.getString("id"))
            .put("sizeBytes", apk.length()).put("sha256", sha256(Files.readAllBytes(apk.toPath())))
            .put("signerSha256", new JSONArray().put(sha256(signer)));
        return new JSONObject().put("updateAvailable", true).put("release", release);
    }

    private void apk(HttpExchange exchange, String id) throws Exception {
        if (!id.equals(new JSONObject(read(new File(root, "stubs/release.json"))).getString("id"))) {
            send(exchange, 404, "text/plain", "Unknown release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        file(exchange, new File(root, "target/stubs/update.apk"), "application/vnd.android.package-archive");
    }

    /** Serves a file whole, or the single byte range asked for. */
    private static void file(HttpExchange exchange, File file, String type) throws IOException {
        long length = file.length(), from = 0, to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only one range of the form bytes=N-M, bytes=N- or bytes=-N is honoured. A Range header
        // that lists several ranges, or uses any other form, gets the whole file with status 200,
        // where HTTP would also allow a multipart 206 answer.
        boolean partial = range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-");
        if (partial) {
            String[] parts = range.substring(6).split("-", -1);
            if (parts[0].isEmpty()) from = Math.max(0, length - Long.parseLong(parts[1]));
            else { from = Long.parseLong(parts[0]); if (!parts[1].isEmpty()) to = Math.min(to, Long.parseLong(parts[1])); }
            if (from > to) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) { in.seek(from); in.readFully(body); }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        send(exchange, partial ? 206 : 200, type, body);
    }

    private static void json(HttpExchange exchange, JSONObject body) throws Exception {
        if (exchange.getRequestURI().getPath().startsWith("/api/v1/") && host(exchange).equals("broadcast.example"))
            body.put("serverTimeUtc", Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMillis).toString());
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // Logged before the answer leaves, so a client that has its answer finds the line.
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(host(exchange) + " " + exchange.getRequestMethod()
            + " " + exchange.getRequestURI() + (range == null ? "" : " " + range) + " -> " + status);
        exchange.getResponseHeaders().add("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { if (!head) out.write(body); }
    }

    /** The name asked for, without a port. */
    private static String host(HttpExchange exchange) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) result.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static String videoId(String seed) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))).substring(0, 11);
    }

    static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
