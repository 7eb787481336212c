/*
 * Checks live playback against the running server and the app's log lines under its tag. The
 * playback position must match the scheduled offset, and a slot change must load the next
 * broadcast without a new channel selection. DirectStreams must reuse, refresh and refuse playback
 * sources, and failures back off on a fixed schedule until Go live. An advert slot must play from
 * its creative, and a superseded tune's result must be dropped. Most tests parse logged text with
 * regular expressions, so the log formats are part of what they check.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalrerio.stubs.StandInServer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Live slots through the public playback session, recovery, adverts. */
public class WatchLiveTest extends TvHarness {
    @Test public void liveSlotPlaysAtTheScheduledPosition() {
        launchLive();
        until("the watchdog's report", 15_000, () -> logged("Playback video="));
        long offset = -1, position = -1;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DALRERIO")) {
            // The tune line gives the broadcast and offset, and the broadcast must have been
            // requested. The first playing report in state 3, ExoPlayer's ready state, gives the
            // position.
            Matcher tuned = Pattern.compile("Network playback channel=en-newsroom-1 broadcast=(\\S+) .* offsetSeconds=(\\d+)").matcher(item.msg);
            if (tuned.find()) { offset = Long.parseLong(tuned.group(2)); assertTrue(requested("broadcastId=" + tuned.group(1))); }
            Matcher report = Pattern.compile("Playback video=\\S+ state=3 positionMs=(\\d+) .* playing=true").matcher(item.msg);
            if (report.find() && position < 0) position = Long.parseLong(report.group(1));
        }
        assertTrue(offset >= 0);
        // Position is in milliseconds and offset in seconds; an offset of 120 accepts positions
        // from 105001 to 134999 ms.
        assertTrue("position " + position + " for offset " + offset, Math.abs(position - offset * 1000) < 15_000);
    }

    @Test public void nextSlotLoadsWithoutARetune() throws Exception {
        launchLive();
        String end = new PublishedNetwork(context).now("en-newsroom-1").getJSONObject("current").getString("endsAtUtc");
        long next = java.time.Instant.parse(end).getEpochSecond();
        // The time until 2 s past the slot's end; an end 60 s away gives 62000 ms.
        long wait = next * 1000 - System.currentTimeMillis() + 2000;
        // The server's clock and the box's both move on to just past the end of the slot.
        StandInServer.clockOffsetMillis = wait;
        // Moves both clocks by the same amount, the server through its offset and the looper
        // through idleFor, so both see the slot as ended.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(wait));
        // The next broadcast id is built from the channel and the previous end in epoch seconds.
        until("the next slot", 20_000, () -> logged("Network playback channel=en-newsroom-1 broadcast=b_en-newsroom-1_" + next));
        // No channel-selection line shows the app moved to the next slot inside the same channel
        // instead of retuning.
        assertFalse(logged("Channel selected id=en-newsroom-1"));
    }

    @Test public void playbackSessionAndSourceRules() throws Exception {
        JSONObject lineup = new PublishedNetwork(context).fetch("en", "", 0);
        JSONArray programs = lineup.getJSONArray("programs");
        JSONObject first = programs.getJSONObject(0), second = programs.getJSONObject(1);
        String channel = first.getString("channelId");
        DirectStreams streams = new DirectStreams(context);
        JSONObject source = streams.resolve(first.getJSONObject("source").getString("videoId"), channel, first.getString("broadcastId"));
        assertTrue(source.getString("url").startsWith("https://rr1---sn-standin.googlevideo.com/"));
        // The first resolve opens a single playback session on the server.
        assertEquals(1, count("/api/playback/session"));
        // Reused while valid; invalidate asks again on the same visitor session.
        streams.resolve(source.getString("id"), channel, first.getString("broadcastId"));
        assertEquals(1, count("/api/playback/source"));
        // After invalidate, the next resolve asks for the source again but keeps the session.
        streams.invalidate(source.getString("id"));
        streams.resolve(source.getString("id"), channel, first.getString("broadcastId"));
        assertEquals(2, count("/api/playback/source"));
        assertEquals(1, count("/api/playback/session"));
        // A source for another id is refused.
        assertFails("Broadcast changed", () -> streams.resolve("AAAAAAAAAAA", channel, first.getString("broadcastId")));
        // A restarted server no longer knows the session: 403, then a new session.
        StandInServer.stop();
        StandInServer.start();
        String next = second.getJSONObject("source").getString("videoId");
        assertFails("Live source unavailable", () -> streams.resolve(next, second.getString("channelId"), second.getString("broadcastId")));
        streams.resolve(next, second.getString("channelId"), second.getString("broadcastId"));
        assertEquals(2, count("/api/playback/session"));
    }

    @Test public void failuresBackOffThenWaitForGoLive() {
        launchLive();
        click("Guide");
        StandInServer.stop();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        Map<String, Long> seen = new LinkedHashMap<>();
        // Records the looper time when each distinct status first appears. The loop stops once the
        // final text shows or after 120 steps, 60 s of looper time.
        for (int step = 0; step < 120 && !seen.containsKey("Connection unavailable. Use Go live to retry."); step++) {
            fastForward(500);
            for (String text : texts())
                if (text.startsWith("Reconnecting to the live schedule") || text.startsWith("Connection unavailable"))
                    seen.putIfAbsent(text, SystemClock.uptimeMillis());
        }
        long[] at = seen.values().stream().mapToLong(Long::longValue).toArray();
        assertEquals(seen.toString(), 5, at.length);
        // Four retries, doubling from 2 s and capped at 8 s. Each gap may be 500 ms early or 1500
        // ms late, since texts are sampled every 500 ms.
        long[] delays = {2000, 4000, 8000, 8000};
        for (int i = 0; i < 4; i++) {
            // The retry texts end in (1/4) through (4/4) in order; the fifth entry is the
            // unavailable message.
            assertTrue(seen.keySet().toArray()[i].toString().endsWith("(" + (i + 1) + "/4)"));
            assertTrue(seen.toString(), at[i + 1] - at[i] >= delays[i] - 500 && at[i + 1] - at[i] <= delays[i] + 1500);
        }
        run(1000);
        // Once it gives up, no retry text remains until the viewer presses Go live.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Reconnecting")));
        try { StandInServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        click("Go live");
        until("live playback again", 30_000, this::live);
    }

    @Test public void advertPlaysFromItsCreative() {
        // The saved last channel makes the launch tune the advert slot.
        screenPreferences().edit().putString("last_channel_en", "en-sponsor-showcase-1").commit();
        launchLive();
        assertTrue(texts().toString(), text("Advertisement · Spring Sale") != null);
        assertTrue(requested("tvhub.example GET /api/v1/ad-creatives/ad_5a1e0c2b9d84f3e6a7b0c1d2/media"));
        // An advert plays from its creative's media and never asks for a playback source.
        assertFalse(requested("/api/playback/source"));
        click("Return to full screen");
        run(500);
        assertNull(text("53  /  Sponsor Showcase"));
    }

    @Test public void resultOfAnEarlierTuneIsDropped() {
        launchLive();
        // Two quick presses: the second tune starts before the first can finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        until("the second channel", 30_000, () -> logged("Network playback channel=en-newsroom-3"));
        run(2000);
        // The first tune, to the channel in between, never reaches the playback log.
        assertFalse(logged("Network playback channel=en-newsroom-2"));
    }

    /**
     * Lets the lambdas below throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    private static void assertFails(String message, Call call) {
        // The failure must be an IOException with exactly this message.
        try { call.run(); fail("Expected " + message); } catch (Exception e) { assertTrue(e instanceof IOException); assertEquals(message, e.getMessage()); }
    }
}
