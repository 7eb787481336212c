/*
 * Unit tests of the rule classes, with no harness or activity: category matching, language display
 * names, per-language channel memory, Guide scroll restore, schedule slots, the programme policy,
 * the server-synced clock and lineup parsing into ChannelStore. Each assertion is a worked example
 * of one rule, given as inputs and the expected output. channel() and row() build lineup JSON,
 * where every row lasts 600 s, is marked as a 900 s source and plays the same youtube id.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that browsing and playing rest on. */
public class RulesTest {
    @Test public void categoryGroups() {
        assertTrue(CategoryGroups.matches("News", "Current Affairs Tonight"));
        assertTrue(CategoryGroups.matches("Music", "Cải lương"));
        assertTrue(CategoryGroups.matches("Sports", "Cricket"));
        assertTrue(CategoryGroups.matches("Movie Documentaries", "Movie Documentaries"));
        // Group names are case-sensitive: Movies does not take the lowercase documentary name, and
        // news does not match News, while All matches anything.
        assertFalse(CategoryGroups.matches("Movies", "movie documentaries"));
        assertTrue(CategoryGroups.matches("Movies", "Family Films"));
        assertTrue(CategoryGroups.matches("Kids", "Family Movies"));
        assertFalse(CategoryGroups.matches("news", "News"));
        assertTrue(CategoryGroups.matches("All", "anything"));
    }

    @Test public void languageNames() {
        assertEquals("Tiếng Việt", LanguageNames.display("lang_vi"));
        // A pair of language codes shows both names joined by a dot, while a language with a
        // region shows the region in brackets.
        assertEquals("English · français", LanguageNames.display("en-fr"));
        assertEquals("English (United States)", LanguageNames.display("en-US"));
        assertEquals("All languages", LanguageNames.display("all"));
        assertEquals("Selected language", LanguageNames.display(" "));
        // A blank code and an unknown code both fall back to the same generic label.
        assertEquals("Selected language", LanguageNames.display("qq"));
    }

    @Test public void channelMemory() {
        assertFalse(ChannelMemory.real("pending"));
        assertFalse(ChannelMemory.real("offair"));
        // A real current channel is saved as is, an empty one keeps the old id when the two
        // languages match, and a placeholder such as pending saves an empty string.
        assertEquals("live", ChannelMemory.saved("en", "live", "old", "vi"));
        assertEquals("old", ChannelMemory.saved("en", "", "old", "en"));
        assertEquals("", ChannelMemory.saved("en", "pending", "old", "vi"));
        List<String> ids = Arrays.asList("a", "b", "c");
        assertEquals(1, ChannelMemory.index(ids, "b", 0));
        // A missing id falls back to the given index clamped to the last position, so 7 becomes 2
        // for three ids, and an empty list gives 0.
        assertEquals(2, ChannelMemory.index(ids, "x", 7));
        assertEquals(0, ChannelMemory.index(Arrays.asList(), "x", 7));
        assertTrue(ChannelMemory.canRemember("a", true, "a"));
        // Remembering needs the flag set and the two ids to match.
        assertFalse(ChannelMemory.canRemember("a", true, "b"));
        assertFalse(ChannelMemory.canRemember("a", false, ""));
    }

    @Test public void guideViewport() {
        List<String> ids = Arrays.asList("a", "b", "c", "d", "e");
        // The numbers fit 370 = 50 + 3 × 100 + 20, making the top row d, at index 3, with 20
        // scrolled past its top.
        GuideViewportState state = GuideViewportState.capture(ids, 370, 50, 100);
        assertEquals("d", state.channelId);
        assertEquals(20, state.offset);
        // Once d sits at index 1, restore gives 50 + 100 + 20 = 170. Without d it returns the
        // fallback 999, and a scroll of 30, inside the first 50, comes back unchanged as 30.
        assertEquals(170, state.restore(Arrays.asList("x", "d"), 999, 50, 100));
        assertEquals(999, state.restore(Arrays.asList("x"), 999, 50, 100));
        assertEquals(30, GuideViewportState.capture(ids, 30, 50, 100).restore(ids, 999, 50, 100));
    }

    @Test public void scheduleSlots() {
        // The two lengths loop every 1800 s, so 2000 lands 200 s into the first slot of the second
        // loop, which started at 1800.
        Schedule.Slot looped = Schedule.at(0, new long[] {600, 1200}, 2000);
        assertEquals(0, looped.index);
        assertEquals(1800, looped.startSeconds);
        assertEquals(200, looped.offsetSeconds);
        // -100 wraps to 1700 in the loop, inside the second slot, which runs from 600 to 1800.
        assertEquals(1, Schedule.at(0, new long[] {600, 1200}, -100).index);
        // A loop whose total length is zero has no slot to return.
        assertThrows(IllegalArgumentException.class, () -> Schedule.at(0, new long[] {0}, 1));
        // The slots run 100 to 300 and 300 to 350, so time 300 falls in the second, which ends at
        // 350.
        Schedule.Slot exact = Schedule.explicit(new long[] {100, 300}, new long[] {200, 50}, 300);
        assertEquals(1, exact.index);
        assertEquals(350, exact.endSeconds);
        // With starts 100 and 400, time 350 falls in the gap between the slots, so there is no
        // slot.
        assertNull(Schedule.explicit(new long[] {100, 400}, new long[] {200, 50}, 350));
        // A second start of 250 comes before the first slot ends at 300, and that overlap is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> Schedule.explicit(new long[] {100, 250}, new long[] {200, 50}, 300));
    }

    @Test public void programmePolicy() {
        assertTrue(ProgrammePolicy.allowed(10000, 300, 300, false));
        // At these values, lowering any one of the first three by one fails, while the flag set to
        // true passes even -1 values.
        assertFalse(ProgrammePolicy.allowed(9999, 300, 300, false));
        assertFalse(ProgrammePolicy.allowed(10000, 299, 300, false));
        assertFalse(ProgrammePolicy.allowed(10000, 300, 299, false));
        assertTrue(ProgrammePolicy.allowed(-1, -1, 0, true));
    }

    @Test public void networkClock() {
        long[] elapsed = {1400};
        NetworkClock clock = new NetworkClock(() -> elapsed[0]);
        assertFalse(clock.isSynchronized());
        clock.synchronize("2026-01-01T00:00:00Z", 1000, 1400);
        elapsed[0] = 2400;
        // The round trip took 400 ms, so half of it, 200, is added to the server time; then 1000
        // ms have passed since, from 1400 to 2400. 1767225600000 is the given instant in epoch
        // milliseconds.
        assertEquals(1767225600000L + 200 + 1000, clock.nowMillis());
        // An end reading earlier than the start reading is refused.
        assertThrows(IllegalArgumentException.class, () -> clock.synchronize("2026-01-01T00:00:00Z", 5, 4));
    }

    @Test public void lineupParsing() throws Exception {
        ChannelStore store = new ChannelStore(null);
        JSONObject lineup = new JSONObject().put("languageCode", "vi")
            .put("channels", new JSONArray()
                .put(channel("b", 2).put("localizedNames", new JSONObject().put("vi", "Kênh B")))
                .put(channel("a", 1))
                .put(channel("d", 3).put("diagnostic", true)))
            .put("programs", new JSONArray()
                .put(row("b", "2026-01-01T00:10:00Z", "Second", 50000))
                .put(row("b", "2026-01-01T00:00:00Z", "First", 50000))
                .put(row("b", "2026-01-01T00:20:00Z", "Unpopular", 10))
                .put(row("a", "2026-01-01T00:00:00Z", "Spot", 0).put("isAdvertisement", true).put("source",
                    new JSONObject().put("type", "mp4").put("url", "https://tvhub.example/api/v1/ad-creatives/ad_0123456789abcdef01234567/media"))));
        // The lineup's languageCode is vi, so channel b takes its vi name, and channel d, marked
        // diagnostic, is dropped.
        store.applyPublished(lineup);
        // The channels are ordered by number, so a, number 1, comes before b even though b is
        // listed first.
        assertEquals(2, store.channels.size());
        assertEquals("Name a", store.channels.get(0).name);
        assertEquals("Kênh B", store.channels.get(1).name);
        ChannelStore.Channel b = store.channels.get(1);
        // Rows are sorted by start, so First leads, and Unpopular, with only 10 views, is not
        // among the two.
        assertEquals(2, b.videos.size());
        assertEquals("First", b.videos.get(0).title);
        // Starts are kept in epoch seconds.
        assertEquals(Long.valueOf(1767225600L), b.starts.get(0));
        ChannelStore.Video spot = store.channels.get(0).videos.get(0);
        // The advertisement takes its id from the ad-creatives path of its source URL.
        assertEquals("ad_0123456789abcdef01234567", spot.id);
        assertEquals("https://tvhub.example/api/v1/ad-creatives/ad_0123456789abcdef01234567/media", spot.sourceUrl);
        // A foreign creative URL or a bad video id rejects the whole lineup and keeps the old one.
        lineup.getJSONArray("programs").getJSONObject(3).getJSONObject("source").put("url", "https://ads.example/ad_0123456789abcdef01234567/media");
        assertThrows(IllegalArgumentException.class, () -> store.applyPublished(lineup));
        lineup.getJSONArray("programs").remove(3);
        lineup.getJSONArray("programs").getJSONObject(0).getJSONObject("source").put("videoId", "short");
        assertThrows(IllegalArgumentException.class, () -> store.applyPublished(lineup));
        lineup.getJSONArray("programs").remove(0);
        lineup.getJSONArray("programs").getJSONObject(0).remove("broadcastId");
        // A row without broadcastId fails with JSONException from org.json.
        assertThrows(JSONException.class, () -> store.applyPublished(lineup));
        // After the three failed applies, the store still holds the lineup from the first one.
        assertEquals("Kênh B", store.channels.get(1).name);
        store.applyPublished(new JSONObject().put("channels", new JSONArray()).put("programs", new JSONArray()));
        // An empty lineup leaves a single offair placeholder as the first channel.
        assertEquals("offair", store.channels.get(0).id);
    }

    private static JSONObject channel(String id, int number) throws JSONException {
        return new JSONObject().put("id", id).put("name", "Name " + id).put("number", number).put("category", "News");
    }

    private static JSONObject row(String channel, String start, String title, long views) throws JSONException {
        String end = java.time.Instant.parse(start).plusSeconds(600).toString();
        return new JSONObject().put("channelId", channel).put("broadcastId", channel + start).put("title", title)
            .put("startsAtUtc", start).put("endsAtUtc", end).put("durationSeconds", 600).put("viewCount", views)
            .put("sourceDurationSeconds", 900).put("source", new JSONObject().put("type", "youtube").put("videoId", "abcdefghijk"));
    }
}
