/*
 * Forwards app usage events to a JavaScript analytics tag running in a hidden WebView that loads
 * one fixed page. event builds a JSON object per event; until onPageFinished reports that page,
 * events wait in a queue capped at 32 and are then flushed in order, after which they go straight
 * to evaluateJavascript. screen and channel drop an immediate repeat of the last value. A failure
 * in the constructor leaves web null, turning every later event into a no-op, and close does the
 * same after clearing the queue.
 */
package com.dalrerio.tv;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayDeque;

import org.json.JSONObject;

public final class NativeAnalytics {
    private static final String PAGE = "https://tv-portal.example/app-analytics.html";
    private WebView web;
    /**
     * JSON strings waiting for the page; the oldest is dropped once 32 are held.
     */
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private boolean ready;
    private String lastScreen = "";
    private String lastChannel = "";
    private String version = "";
    /**
     * Elapsed-realtime of the latest page load, used for the one-minute reload check in event.
     */
    private long loadedAt;

    public NativeAnalytics(Activity activity) {
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            web = new WebView(activity);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    String host = request.getUrl().getHost();
                    if (host != null && host.endsWith(".google-analytics.com")
                            && request.getUrl().getPath().endsWith("/collect")) {
                        Log.i("DALRERIO", "Analytics collection request");
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) { return true; }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Other finished URLs, such as redirects, are ignored; only the exact page
                    // flushes the queue.
                    if (!PAGE.equals(url)) return;
                    ready = true;
                    while (!pending.isEmpty()) send(pending.removeFirst());
                    Log.i("DALRERIO", "Analytics tag ready");
                }
            });
            loadedAt = SystemClock.elapsedRealtime();
            web.loadUrl(PAGE);
            // ready is still false here, so the open event is queued until the page finishes.
            event("dalrerio_app_open", "", "", "");
        } catch (Exception ignored) {
            web = null;
        }
    }

    public void screen(String name, String language) {
        // Calling screen("home") twice in a row sends one screen_view; a different name in between
        // resets this.
        if (name.equals(lastScreen)) return;
        lastScreen = name;
        event("screen_view", name, language, "");
    }

    public void channel(String id, String language) {
        if (id.equals(lastChannel)) return;
        lastChannel = id;
        event("channel_change", "", language, id);
    }

    private void event(String name, String screen, String language, String channel) {
        if (web == null) return;
        try {
            JSONObject value = new JSONObject();
            value.put("name", name);
            value.put("screen_name", screen);
            value.put("language", language);
            value.put("channel_id", channel);
            value.put("app_version", version);
            String encoded = value.toString();
            if (ready) send(encoded);
            else {
                // At 32 entries the oldest is evicted first, so the queue never exceeds 32.
                if (pending.size() == 32) pending.removeFirst();
                pending.addLast(encoded);
                // Reload the page if it has not reported ready within a minute
                if (SystemClock.elapsedRealtime() - loadedAt > 60_000L) {
                    // The reload happens only when an event arrives, and the timer restarts so
                    // reloads occur at most once a minute.
                    loadedAt = SystemClock.elapsedRealtime();
                    web.loadUrl(PAGE);
                }
            }
        } catch (Exception ignored) {}
    }

    private void send(String encoded) {
        try {
            // encoded is a JSON object literal, so it is inserted as a JavaScript expression;
            // nothing runs if the page defined no DALRERIOAnalytics.
            web.evaluateJavascript("if(window.DALRERIOAnalytics)window.DALRERIOAnalytics.event("
                    + encoded + ");", null);
        } catch (RuntimeException ignored) {}
    }

    public void close() {
        // Queued events are discarded, not sent.
        pending.clear();
        if (web != null) {
            web.destroy();
            web = null;
        }
    }
}
