/*
 * Checks DirectStreams, PlaybackRelay and MetadataProxy against StandInServer, using the config
 * assets of network-config.apk. network() builds a context over those assets and hands
 * StandInServer the resolver token from direct-config.json, and videoId() takes a known video id
 * from the published lineup. The relay and proxy are driven over raw sockets on ports 8991 and
 * 8992 with hand-written HTTP. exchange() reads until the peer closes, so an empty answer means
 * the connection was closed without a reply.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Base64;

import com.dalrerio.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;

/** The preview relays of a debuggable ".network" build, with that build's config assets. */
public class RelayTest extends TvHarness {
    /** A context whose assets are those of target/stubs/network-config.apk, as a preview build has them. */
    private Context network() throws Exception {
        // AssetManager's constructor and addAssetPath are reached by reflection to load assets
        // from an APK file at test time.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, new File("target/stubs/network-config.apk").getAbsolutePath());
        Context network = new ContextWrapper(context) {
            @Override public AssetManager getAssets() { return assets; }
        };
        // The server gets the same token the app reads, so resolve requests are accepted until the
        // token test changes it.
        StandInServer.resolverToken = asset(network, "direct-config.json").getString("token");
        return network;
    }

    private static JSONObject asset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    private static String videoId() throws Exception {
        // The first programme of the published lineup supplies an id that the resolver knows.
        return new PublishedNetwork(null).fetch("en", "", 0).getJSONArray("programs").getJSONObject(0).getJSONObject("source").getString("videoId");
    }

    @Test public void tokenResolverCachesRefreshesAndChecksHosts() throws Exception {
        DirectStreams streams = new DirectStreams(network());
        String id = videoId();
        JSONObject first = streams.resolve(id, "ignored", "ignored");
        // The extra arguments are ignored, and the result must point at a googlevideo media host.
        assertTrue(first.getString("url").startsWith("https://rr1---sn-standin.googlevideo.com/"));
        streams.resolve(id);
        // The second resolve is served from cache, so the server has seen only one resolve request
        // for the id.
        assertEquals(1, count("/resolve/" + id));
        streams.invalidate(id);
        streams.resolve(id);
        // After invalidate, the resolver is asked again with refresh=1.
        assertTrue(requested("/resolve/" + id + "?refresh=1 -> 200"));
        try { streams.resolve("ad_5a1e0c2b9d84f3e6a7b0c1d2"); fail(); } catch (Exception e) { assertEquals("Invalid media host", e.getMessage()); }
        StandInServer.resolverToken = "another";
        streams.invalidate(id);
        // Once the server's token differs from the app's, a fresh resolve fails with the message
        // meant for viewers.
        try { streams.resolve(id); fail(); } catch (Exception e) { assertEquals("Direct stream unavailable. Try another channel.", e.getMessage()); }
    }

    @Test public void playbackRelayGuardsAndStreams() throws Exception {
        Context network = network();
        String bearer = "Authorization: Bearer " + asset(network, "relay-config.json").getString("token") + "\r\n";
        String id = videoId();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The previous handler is kept so the finally block can put it back for the other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // As on Android, an exception that leaves a thread would end the app's process.
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> crash.set(thrown));
        try (PlaybackRelay relay = new PlaybackRelay(network, new DirectStreams(network))) {
            // A request that fails on its way (the resolver knows no such id) ends only its connection.
            assertEquals("", http(8991, "GET /stream/unknownVid1 HTTP/1.1\r\n" + bearer + "\r\n"));
            // Without the bearer line the relay answers 403, a POST gets 405, another path gets
            // 404, and a request for two ranges at once gets 416.
            assertTrue(http(8991, "GET /stream/" + id + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 403"));
            assertTrue(http(8991, "POST /stream/" + id + " HTTP/1.1\r\n" + bearer + "\r\n").startsWith("HTTP/1.1 405"));
            assertTrue(http(8991, "GET /other/" + id + " HTTP/1.1\r\n" + bearer + "\r\n").startsWith("HTTP/1.1 404"));
            assertTrue(http(8991, "GET /stream/" + id + " HTTP/1.1\r\n" + bearer + "Range: bytes=0-1,4-5\r\n\r\n").startsWith("HTTP/1.1 416"));
            String stream = http(8991, "GET /stream/" + id + " HTTP/1.1\r\n" + bearer + "Range: bytes=0-\r\n\r\n");
            assertTrue(stream, stream.startsWith("HTTP/1.1 206 Partial Content") && stream.contains("Content-Range: bytes 0-"));
            // An open-ended range is answered with 206 and fetched upstream as a first chunk of
            // bytes 0 to 1048575, which is 1,048,576 bytes.
            assertTrue(requested("/videoplayback?id=" + id) && requested("bytes=0-1048575 -> 206"));
            String part = "https://rr1---sn-standin.googlevideo.com/videoplayback?id=" + id + "&expire=9999999999";
            String parted = http(8991, "GET /part/" + id + "?u=" + URLEncoder.encode(part, "UTF-8") + " HTTP/1.1\r\n" + bearer + "\r\n");
            // A part URL on the media host is fetched and echoed back in X-DALRERIO-Source-Base,
            // while one on another host is refused with 403.
            assertTrue(parted, parted.startsWith("HTTP/1.1 200 OK") && parted.contains("X-DALRERIO-Source-Base: " + part));
            assertTrue(http(8991, "GET /part/" + id + "?u=" + URLEncoder.encode("https://tvhub.example/x", "UTF-8") + " HTTP/1.1\r\n" + bearer + "\r\n").startsWith("HTTP/1.1 403"));
            // Upstream refuses an expired address: 502, and the next stream resolves afresh.
            String expired = "https://rr1---sn-standin.googlevideo.com/videoplayback?id=" + id + "&expire=1";
            assertTrue(http(8991, "GET /part/" + id + "?u=" + URLEncoder.encode(expired, "UTF-8") + " HTTP/1.1\r\n" + bearer + "\r\n").startsWith("HTTP/1.1 502"));
            http(8991, "HEAD /stream/" + id + " HTTP/1.1\r\n" + bearer + "\r\n");
            assertTrue(requested("/resolve/" + id + "?refresh=1 -> 200"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // This is checked after the relay has closed, so an exception from any of its threads
        // during the test shows up here.
        assertNull(String.valueOf(crash.get()), crash.get());
    }

    @Test public void metadataProxyTunnelsOnlyToItsHosts() throws Exception {
        Context network = network();
        String credential = Base64.encodeToString(("dalrerio:" + asset(network, "relay-config.json").getString("token")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String authorization = "Proxy-Authorization: Basic " + credential + "\r\n";
        try (MetadataProxy proxy = new MetadataProxy(network)) {
            assertTrue(http(8992, "CONNECT www.youtube.com:443 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 407"));
            assertEquals("", http(8992, "CONNECT tvhub.example:443 HTTP/1.1\r\n" + authorization + "\r\n"));
            assertEquals("", http(8992, "CONNECT www.youtube.com:80 HTTP/1.1\r\n" + authorization + "\r\n"));
            try (Socket socket = new Socket("127.0.0.1", 8992)) {
                socket.getOutputStream().write(("CONNECT www.youtube.com:443 HTTP/1.1\r\n" + authorization + "\r\n").getBytes(StandardCharsets.US_ASCII));
                // 39 bytes is exactly the Established line plus the blank line, so readFully stops
                // before any tunnelled data.
                byte[] established = new byte[39];
                new java.io.DataInputStream(socket.getInputStream()).readFully(established);
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", new String(established, StandardCharsets.US_ASCII));
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, "www.youtube.com", 443, true);
                String answer = exchange(tls, "GET / HTTP/1.1\r\nHost: www.youtube.com\r\nConnection: close\r\n\r\n");
                // The 404 comes from the server at the far end of the tunnel, as the request log
                // checked at the end confirms.
                assertTrue(answer, answer.startsWith("HTTP/1.1 404"));
            }
            // A download goes on while the client sends nothing for over a minute; this upstream
            // takes the stand-in's place and sends a byte every 31 s.
            StandInServer.stop();
            try (ServerSocket upstream = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
                new Thread(() -> {
                    try (Socket media = upstream.accept()) {
                        for (char part = 'a'; part <= 'c'; part++) {
                            // Two sleeps of 31 s add up to 62 s, so the tunnel must stay open that
                            // long while only the upstream side sends.
                            if (part > 'a') Thread.sleep(31_000);
                            media.getOutputStream().write(part);
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
                // The answer holds the Established line followed by a, b and c, and it ends only
                // because the proxy closes the client side once upstream closes.
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\nabc", http(8992, "CONNECT www.youtube.com:443 HTTP/1.1\r\n" + authorization + "\r\n"));
            }
        }
        assertTrue(requested("www.youtube.com GET / -> 404"));
    }

    private static String http(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) { return exchange(socket, request); }
    }

    private static String exchange(Socket socket, String request) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        // Reads byte by byte until end of stream, so each call blocks until the far side closes
        // the connection.
        for (int read; (read = in.read()) != -1;) answer.write(read);
        // ISO-8859-1 maps each byte to one char, so any byte value survives in the returned
        // string.
        return answer.toString("ISO-8859-1");
    }
}
