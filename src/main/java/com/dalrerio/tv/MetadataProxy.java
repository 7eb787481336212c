/*
 * Runs a loopback-only HTTPS tunnelling proxy on port 8992 that accepts CONNECT requests only for
 * a fixed set of YouTube and Google video hosts on port 443. The constructor reads a token from an
 * app asset, binds the listener and starts a daemon accept loop that hands each connection to an
 * eight-thread pool running serve. serve reads the request line and headers, checks the Basic
 * Proxy-Authorization credential, then relays bytes both ways between client and upstream until
 * one side closes. close stops the accept loop and asks the pool to stop.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MetadataProxy implements AutoCloseable {
    private final byte[] expected;
    private final ServerSocket listener;
    /**
     * At most eight connections are served at once; further accepted sockets wait in the pool's
     * unbounded queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(8);
    /**
     * Volatile so the accept thread sees the false written by close.
     */
    private volatile boolean running = true;

    public MetadataProxy(Context context) throws Exception {
        String token;
        try (InputStream asset = context.getAssets().open("relay-config.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole asset into memory because JSONObject parses from a complete string.
            for (int read; (read = asset.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            token = new JSONObject(bytes.toString("UTF-8")).getString("token");
        }
        // Compared against the decoded Basic credential, so clients must send "dalrerio:" plus the
        // token as user and password.
        expected = ("dalrerio:" + token).getBytes(StandardCharsets.UTF_8);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", 8992), 8);
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    // After close shuts the listener, accept throws, the catch swallows it and the
                    // loop exits on the false flag; while still running, a failed accept is simply
                    // retried.
                    Socket client = listener.accept();
                    workers.execute(() -> serve(client));
                } catch (Exception ignored) {
                }
            }
        }, "dalrerio-metadata-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean allowed(String host) {
        return host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtubei.googleapis.com")
                || host.endsWith(".googlevideo.com")
                || host.equals("jnn-pa.googleapis.com");
    }

    private void serve(Socket client) {
        try (client) {
            // The 60 s timeout bounds how long a silent client can hold a worker while headers are
            // read.
            client.setSoTimeout(60000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    client.getInputStream(), StandardCharsets.US_ASCII));
            String request = reader.readLine();
            if (request == null) return;
            String[] parts = request.split(" ");
            Map<String, String> headers = new HashMap<>();
            int lines = 0;
            for (String line; (line = reader.readLine()) != null && !line.isEmpty();) {
                // More than 40 header lines drops the connection without any reply.
                if (++lines > 40) return;
                int separator = line.indexOf(':');
                // Lines without a name before the colon are skipped, and a repeated header keeps
                // its last value.
                if (separator > 0) headers.put(
                        line.substring(0, separator).toLowerCase(Locale.ROOT),
                        line.substring(separator + 1).trim());
            }
            // A missing header becomes an empty string, which yields empty supplied bytes and so a
            // 407.
            String value = headers.getOrDefault("proxy-authorization", "");
            byte[] supplied = value.startsWith("Basic ")
                    ? Base64.decode(value.substring(6), Base64.DEFAULT) : new byte[0];
            // The decoded bytes must equal "dalrerio:" plus the token exactly; malformed base64
            // throws inside decode and the outer catch closes the socket with no reply.
            if (!MessageDigest.isEqual(expected, supplied)) {
                client.getOutputStream().write((
                        "HTTP/1.1 407 Proxy Authentication Required\r\n"
                                + "Proxy-Authenticate: Basic realm=\"DALRERIO\"\r\n"
                                + "Content-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String[] target = parts.length == 3 && parts[0].equals("CONNECT")
                    ? parts[1].split(":") : new String[0];
            if (target.length != 2 || !target[1].equals("443")
                    || !allowed(target[0].toLowerCase(Locale.ROOT))) return;
            try (Socket upstream = new Socket()) {
                // Connects with a 12 s timeout, using the host as the client sent it, before the
                // lowercasing used for the allow check.
                upstream.connect(new InetSocketAddress(target[0], 443), 12000);
                upstream.setSoTimeout(60000);
                client.getOutputStream().write((
                        "HTTP/1.1 200 Connection Established\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                // Flushes the 200 before relaying so the client can start its TLS handshake.
                client.getOutputStream().flush();
                // Upload runs on its own thread because both directions block; closing upstream
                // when it ends makes the download read finish. A client that only downloads sends
                // nothing for long spells, so its reads no longer time out; the download's end
                // closes the client and ends them.
                client.setSoTimeout(0);
                Thread uploads = new Thread(() -> {
                    try {
                        copy(client.getInputStream(), upstream.getOutputStream());
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            upstream.close();
                        } catch (Exception ignoredClose) {
                        }
                    }
                }, "dalrerio-metadata-upload");
                uploads.setDaemon(true);
                uploads.start();
                // The download runs on this worker; when it ends, try-with-resources closes
                // upstream and the outer try closes the client, which ends the upload thread's
                // read.
                copy(upstream.getInputStream(), client.getOutputStream());
            }
        } catch (Exception ignored) {
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32768];
        for (int read; (read = input.read(buffer)) != -1;) {
            output.write(buffer, 0, read);
            // Flushes every chunk so small TLS records reach the other side without waiting for
            // more data.
            output.flush();
        }
    }

    @Override
    public void close() {
        // The flag is cleared before the listener closes so the accept loop exits instead of
        // retrying.
        running = false;
        try {
            listener.close();
        } catch (Exception ignored) {
        }
        workers.shutdownNow();
    }
}
