/*
 * Checks how NativeAnalytics events reach the page script. The harness records every script the
 * web view runs in StandInWebView.scripts, and events() picks out the calls to the page's event
 * function and parses the JSON argument of each one. One test drives a launch and some screen
 * changes and expects each event once, in order. The other fires 40 channel events on a fresh
 * NativeAnalytics after clearing the record, and expects only the newest 32.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrerio.stubs.StandInWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Analytics: events wait for the analytics page, then reach it once each. */
public class AnalyticsTest extends TvHarness {
    @Test public void eventsAreQueuedUntilThePageLoadsThenSentOnce() throws Exception {
        launchLive();
        click("Guide");
        click("Guide");
        click("Home");
        List<String> sent = new ArrayList<>();
        // Each event becomes name:screen_name followed by channel_id, and getString throws on a
        // missing key, so every recorded event must carry all three keys, empty where unused.
        for (JSONObject event : events()) sent.add(event.getString("name") + ":" + event.getString("screen_name") + event.getString("channel_id"));
        // The second Guide click adds no screen_view, so a repeat of the current screen is not
        // reported.
        assertEquals("[dalrerio_app_open:, screen_view:Home, channel_change:en-newsroom-1, screen_view:Guide, screen_view:Home]", sent.toString());
        assertEquals("0.5", events().get(0).getString("app_version"));
    }

    @Test public void queueKeepsTheNewest32() throws Exception {
        launchLive();
        StandInWebView.scripts.clear();
        NativeAnalytics analytics = new NativeAnalytics(activity);
        for (int i = 0; i < 40; i++) analytics.channel("channel-" + i, "en");
        run(300);
        List<JSONObject> events = events();
        assertEquals(32, events.size());
        // Of 40 events, channel-0 to channel-7 fall off the front, so the oldest one kept is
        // channel-8.
        assertEquals("channel-8", events.get(0).getString("channel_id"));
        assertTrue(events.stream().noneMatch(e -> e.optString("name").equals("dalrerio_app_open")));
    }

    private static List<JSONObject> events() throws Exception {
        List<JSONObject> result = new ArrayList<>();
        String prefix = "if(window.DALRERIOAnalytics)window.DALRERIOAnalytics.event(";
        synchronized (StandInWebView.scripts) {
            for (String script : StandInWebView.scripts)
                if (script.startsWith(prefix)) result.add(new JSONObject(script.substring(prefix.length(), script.length() - 2)));
        }
        return result;
    }
}
