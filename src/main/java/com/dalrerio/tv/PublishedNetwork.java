/*
 * Fetches JSON from the schedule API. Lineup pages, the home channel list and a channel's current
 * programme each build a URL-encoded path and go through `request`. `request` requires status 200,
 * caps the body at 12,000,000 bytes, and passes the payload's "serverTimeUtc" together with
 * monotonic start and end times to the shared clock. `cache` and `cached` keep a single snapshot
 * in private shared preferences.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Client for the published TV schedule API. */
public final class PublishedNetwork {
    public static final String BASE = "https://broadcast.example/api/v1";
    /**
     * Public and updated by every successful request; `elapsedRealtime` is monotonic, so clock
     * changes on the device don't skew the timing.
     */
    public final NetworkClock clock = new NetworkClock(SystemClock::elapsedRealtime);
    private final Context context;

    public PublishedNetwork(Context context) { this.context = context; }

    public JSONObject fetch(String language, String category, int cursor) throws Exception {
        // An empty channel id omits the channel filter.
        return fetch(language, category, cursor, "");
    }

    public JSONObject fetch(String language, String category, int cursor, String channelId) throws Exception {
        // Only on-air entries are requested, 50 per page, with `cursor` selecting the page.
        String path = "/lineup?onAirOnly=true&limit=50&language=" + URLEncoder.encode(language, "UTF-8") +
            "&category=" + URLEncoder.encode(category, "UTF-8") + "&cursor=" + cursor +
            (channelId.isEmpty() ? "" : "&channelId=" + URLEncoder.encode(channelId, "UTF-8"));
        return request(path);
    }

    public JSONObject channels(String language) throws Exception {
        return request("/home?language=" + URLEncoder.encode(language, "UTF-8"));
    }

    public JSONObject now(String channelId) throws Exception {
        return request("/channels/" + URLEncoder.encode(channelId, "UTF-8") + "/now");
    }

    private JSONObject request(String path) throws Exception {
        // Taken before the connection opens, so the interval covers the whole exchange used to
        // synchronize the clock.
        long requestStart = SystemClock.elapsedRealtime();
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "DALRERIO/0.5 Android");
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("The network schedule is unavailable. Saved programming remains available.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream stream = connection.getInputStream()) {
                for (int read; (read = stream.read(buffer)) != -1;) {
                    // The check comes before each write, so the buffer never holds more than
                    // 12,000,000 bytes.
                    if (out.size() + read > 12000000) throw new IOException("Schedule page too large");
                    out.write(buffer, 0, read);
                }
            }
            // Taken only after the full body has been read, closing the timing interval.
            long requestEnd = SystemClock.elapsedRealtime();
            JSONObject payload = new JSONObject(out.toString("UTF-8"));
            // A payload without "serverTimeUtc" throws here and is not returned.
            clock.synchronize(payload.getString("serverTimeUtc"), requestStart, requestEnd);
            return payload;
        } finally {
            // Runs on success, error status and exceptions alike.
            connection.disconnect();
        }
    }

    public void cache(JSONObject payload) {
        // Each call replaces the previous snapshot; `apply` writes in the background.
        context.getSharedPreferences("dalrerio_network", Context.MODE_PRIVATE).edit()
            .putString("snapshot", payload.toString()).apply();
    }

    public JSONObject cached() {
        try {
            // A missing or unparseable snapshot yields null rather than an exception.
            return new JSONObject(context.getSharedPreferences("dalrerio_network", Context.MODE_PRIVATE)
                .getString("snapshot", ""));
        } catch (Exception unavailable) { return null; }
    }
}
