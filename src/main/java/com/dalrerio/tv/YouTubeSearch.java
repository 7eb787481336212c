/*
 * Searches the YouTube Data API v3 and turns the results into ChannelStore.Video entries. search
 * makes two calls through request. The first asks for up to 25 matching video ids. The second
 * fetches those ids' details and drops entries that are not embeddable or whose duration is
 * unparseable or out of range. The remaining videos are returned in the order the search ranked
 * them.
 */
package com.dalrerio.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YouTubeSearch {
  /**
   * The caller must pass an already-encoded query; only the key is encoded here. Connect and read
   * timeouts are 12 and 15 seconds.
   */
  private static JSONObject request(String path, String query, String key) throws Exception {
    HttpURLConnection c = (HttpURLConnection)
        new URL("https://www.googleapis.com/youtube/v3/" + path + "?" + query + "&key=" +
            URLEncoder.encode(key, "UTF-8")).openConnection();
    c.setConnectTimeout(12000);
    c.setReadTimeout(15000);
    try {
      int status = c.getResponseCode();
      // Non-2xx responses are read from the error stream, which can be null and then raises an
      // IOException.
      try (InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream()) {
        if (in == null) throw new IOException("YouTube could not be reached (" + status + ")");
        var out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
          // The body is capped at 2,000,000 bytes, checked before each chunk is appended.
          if (out.size() + n > 2_000_000) throw new IOException("Response too large");
          out.write(buf, 0, n);
        }
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        if (status < 200 || status >= 300) {
          var error = json.optJSONObject("error");
          // The API key is replaced with "[key]" so it never appears in the exception message.
          throw new IOException((error != null ? error.optString("message", "YouTube request failed") : "YouTube request failed").replace(key, "[key]"));
        }
        return json;
      }
    } finally {
      // Runs on success and on every exception path.
      c.disconnect();
    }
  }

  public static ArrayList<ChannelStore.Video> search(String text, String key) throws Exception {
    // Results are biased towards Vietnamese through relevanceLanguage=vi.
    JSONObject response = request("search",
        "part=snippet&type=video&videoEmbeddable=true&videoSyndicated=true&maxResults=25&relevanceLanguage=vi&q=" +
            URLEncoder.encode(text, "UTF-8"), key);
    JSONArray items = response.getJSONArray("items");
    ArrayList<String> ids = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      ids.add(items.getJSONObject(i).getJSONObject("id").getString("videoId"));
    }
    ArrayList<ChannelStore.Video> videos = new ArrayList<>();
    // With no ids, the second request is skipped and an empty list is returned.
    if (ids.isEmpty()) return videos;
    JSONArray details = request("videos",
        "part=snippet,contentDetails,status&id=" + String.join(",", ids), key)
        .getJSONArray("items");
    Map<String, ChannelStore.Video> byId = new HashMap<>();
    for (int i = 0; i < details.length(); i++) {
      JSONObject item = details.getJSONObject(i);
      // A missing embeddable flag counts as false.
      if (!item.getJSONObject("status").optBoolean("embeddable")) continue;
      long duration;
      try {
        // ISO-8601 durations parse to seconds, for example "PT4M13S" gives 253.
        duration = Duration.parse(item.getJSONObject("contentDetails").getString("duration")).getSeconds();
      } catch (DateTimeParseException unparseable) {
        continue;
      }
      // Durations of zero or over 86400 seconds (one day) are skipped.
      if (duration <= 0 || duration > 86400) continue;
      String id = item.getString("id");
      byId.put(id, new ChannelStore.Video(
          id, item.getJSONObject("snippet").getString("title"), duration));
    }
    // Iterating the search ids keeps the search ranking, whatever order the details call returns.
    for (String id : ids) if (byId.containsKey(id)) videos.add(byId.get(id));
    return videos;
  }
}
