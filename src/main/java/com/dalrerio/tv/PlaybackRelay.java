/*
 * Runs a loopback HTTP server on port 8991 that checks a bearer token read from an app asset, maps
 * `/stream/<id>` and `/part/<id>?u=...` requests to an https googlevideo.com URL, and copies the
 * upstream response back to the caller. The constructor starts a daemon accept thread that hands
 * each socket to a pool of worker threads. `serve` parses the request by hand, validates token,
 * method, path, target URL and range, opens the upstream connection with headers from the
 * resolver's JSON, and streams the bytes. `close` clears the `running` flag that the accept loop
 * and every copy loop check, then closes the listener and stops the pool.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Token-protected local relay that streams googlevideo media to the web preview. */
public final class PlaybackRelay implements AutoCloseable {
    private final DirectStreams resolver;
    private final ServerSocket listener;
    /**
     * At most 12 requests are served at once; further accepted sockets wait in the fixed pool's
     * unbounded queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(12);
    private final String token;
    /**
     * Written by `close` on one thread and read by the accept loop and the copy loops on others,
     * so it must be volatile.
     */
    private volatile boolean running = true;

    public PlaybackRelay(Context context, DirectStreams resolver) throws Exception {
        this.resolver = resolver;
        try (InputStream in = context.getAssets().open("relay-config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // The whole asset is buffered before parsing; `read` returns -1 at end of stream.
            for (int r; (r = in.read(b)) != -1;) out.write(b, 0, r);
            // A missing "token" key throws here, before the listener is created, so the
            // constructor fails without opening a port.
            token = new JSONObject(out.toString("UTF-8")).getString("token");
        }
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        // Binds only to loopback with a backlog of 8. `setReuseAddress` must precede `bind` so the
        // port can be rebound soon after an earlier listener closed.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8991), 8);
        Thread accept = new Thread(() -> {
            // Once `close` has closed the listener, `accept` throws; `running` is already false
            // then, so the loop ends without logging a warning.
            while (running) try {
                Socket socket = listener.accept();
                // The worker takes ownership of the socket and closes it when `serve` finishes.
                workers.execute(() -> serve(socket));
            } catch (Exception e) {
                if (running) Log.w("DALRERIO", "Preview relay connection failed");
            }
        }, "dalrerio-preview-relay");
        accept.setDaemon(true);
        accept.start();
        Log.i("DALRERIO", "Private web preview relay ready");
    }

    private void serve(Socket socket) {
        HttpURLConnection upstream = null;
        try {
            try (Socket client = socket) {
                // A client that stalls mid-request gets a timeout exception after 20 seconds,
                // which frees the worker.
                client.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                String first = in.readLine();
                if (first == null) return;
                // The request line must split into exactly three parts, such as "GET
                // /stream/abcdefghijk HTTP/1.1"; anything else closes the connection without a
                // reply.
                String[] line = first.split(" ");
                if (line.length != 3) return;
                Map<String, String> headers = new HashMap<>();
                int count = 0;
                while (true) {
                    String header = in.readLine();
                    if (header == null || header.isEmpty()) break;
                    // Requests with more than 50 header lines are dropped without a response.
                    if (++count > 50) return;
                    int colon = header.indexOf(':');
                    // Names are lowercased so the later "authorization" and "range" lookups match
                    // any casing. A repeated header keeps its last value, and lines without a
                    // colon after at least one character are ignored.
                    if (colon > 0) headers.put(header.substring(0, colon).toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                OutputStream out = client.getOutputStream();
                // The token is checked before method and path, so a caller without it gets 403 for
                // every request.
                if (!("Bearer " + token).equals(headers.get("authorization"))) {
                    error(out, 403, "Forbidden");
                    return;
                }
                if (!(line[0].equals("GET") || line[0].equals("HEAD"))) {
                    error(out, 405, "Method Not Allowed");
                    return;
                }
                URI request = new URI(line[1]);
                boolean auxiliary = request.getPath().startsWith("/part/");
                // `getPath` excludes the query, so the path must be exactly a prefix plus an
                // 11-character id from the given alphabet.
                if (!request.getPath().matches("/(?:stream|part)/[A-Za-z0-9_-]{11}")) {
                    error(out, 404, "Not Found");
                    return;
                }
                // The offsets are the lengths of "/part/" (6) and "/stream/" (8).
                String videoId = request.getPath().substring(auxiliary ? 6 : 8);
                // Resolution runs for both kinds of request because the returned JSON also
                // supplies the upstream headers; its "url" is used only for `/stream/`.
                JSONObject stream = resolver.resolve(videoId);
                String base = stream.getString("url");
                if (auxiliary) {
                    String query = request.getRawQuery();
                    if (query == null || !query.startsWith("u=")) {
                        error(out, 400, "Bad Request");
                        return;
                    }
                    // For `/part/`, the target is everything after "u=" in the raw query,
                    // percent-decoded.
                    base = URLDecoder.decode(query.substring(2), "UTF-8");
                }
                URI source = new URI(base);
                // Both the resolved URL and a caller-supplied one must pass: https only, a
                // googlevideo.com subdomain, default port or 443, no user info, and no CR or LF,
                // since `base` is written into a response header below.
                if (!"https".equals(source.getScheme()) || source.getHost() == null || !source.getHost().endsWith(".googlevideo.com") || source.getUserInfo() != null || (source.getPort() != -1 && source.getPort() != 443) || base.contains("\r") || base.contains("\n")) {
                    error(out, 403, "Forbidden");
                    return;
                }
                upstream = (HttpURLConnection) new URL(base).openConnection();
                upstream.setConnectTimeout(12000);
                upstream.setReadTimeout(20000);
                JSONObject upstreamHeaders = stream.optJSONObject("headers");
                if (upstreamHeaders != null) {
                    for (Iterator<String> keys = upstreamHeaders.keys(); keys.hasNext();) {
                        String key = keys.next();
                        upstream.setRequestProperty(key, upstreamHeaders.getString(key));
                    }
                }
                String range = headers.get("range");
                if (range != null) {
                    // Only a single byte range passes. A suffix form such as "bytes=-500" is
                    // forwarded unchanged because its start part is empty.
                    if (!range.matches("bytes=[0-9]*-[0-9]*")) {
                        error(out, 416, "Range Not Satisfiable");
                        return;
                    }
                    // The limit -1 keeps a trailing empty part, so "bytes=5-" yields ["5", ""].
                    String[] parts = range.substring(6).split("-", -1);
                    if (!parts[0].isEmpty()) {
                        long start = Long.parseLong(parts[0]);
                        // Each window is capped at 1,048,576 bytes (the end is inclusive):
                        // "bytes=1000-" becomes "bytes=1000-1049575", and "bytes=0-5000000"
                        // becomes "bytes=0-1048575".
                        long end = parts[1].isEmpty() ? start + 1048575 : Math.min(Long.parseLong(parts[1]), start + 1048575);
                        range = "bytes=" + start + "-" + end;
                    }
                    upstream.setRequestProperty("Range", range);
                }
                int status = upstream.getResponseCode();
                if (status != 200 && status != 206) {
                    // Any status other than 200 or 206 drops the resolver's entry for this id
                    // before the client sees 502.
                    resolver.invalidate(videoId);
                    error(out, 502, "Upstream unavailable");
                    Log.w("DALRERIO", "Web preview upstream status=" + status);
                    return;
                }
                // Each socket serves one request, so the response always says "Connection: close".
                StringBuilder response = new StringBuilder("HTTP/1.1 ").append(status).append(status == 206 ? " Partial Content" : " OK").append("\r\nConnection: close\r\nCache-Control: no-store\r\n");
                // Only these four upstream headers are passed through; any that are absent are
                // omitted.
                for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                    String value = upstream.getHeaderField(name);
                    if (value != null) response.append(name).append(": ").append(value).append("\r\n");
                }
                response.append("X-DALRERIO-Source-Base: ").append(base).append("\r\n\r\n");
                out.write(response.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // A HEAD request receives only the status line and headers.
                if (!line[0].equals("HEAD")) {
                    try (InputStream media = upstream.getInputStream()) {
                        byte[] buffer = new byte[32768];
                        // `running` is checked before each read, so `close` stops a transfer
                        // between buffers. The flush after each chunk delivers media without
                        // waiting for the buffer to fill.
                        for (int read; running && (read = media.read(buffer)) != -1;) {
                            out.write(buffer, 0, read);
                            out.flush();
                        }
                    }
                }
            } finally {
                // Runs after the client socket has been closed by the inner try, on both normal
                // and error exits.
                if (upstream != null) upstream.disconnect();
            }
        } catch (Exception e) {
            // A failed request ends only its own connection; an exception leaving the worker
            // thread would end the app's process.
            Log.w("DALRERIO", "Preview relay request failed");
        }
    }

    /**
     * Writes a complete minimal response whose body is the reason phrase, with a matching
     * Content-Length.
     */
    private static void error(OutputStream out, int status, String reason) throws IOException {
        byte[] body = reason.getBytes(StandardCharsets.US_ASCII);
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() {
        // Clearing the flag before closing the listener lets the accept loop treat the resulting
        // exception as shutdown.
        running = false;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        // `shutdownNow` interrupts running workers and does not start queued ones.
        workers.shutdownNow();
    }
}
