/*
 * Drives the launched TV activity through the harness helpers (launchLive, click, key, run, until,
 * fastForward) and checks the outcome through on-screen texts, view tags, the app log and the
 * request log. The tests cover the Home rail and its tabs, the Guide grid, the full-screen banner,
 * channel surfing across pages of 50, the Network menu dialogs and the off-air panel. Guide cells
 * carry a long[] tag whose first element is a zero-based channel index, which cell() uses to find
 * a channel's NOW cell. items() and choose() read and click the latest AlertDialog through
 * Robolectric shadows.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrerio.stubs.StandInServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home rail, Guide, full screen, surfing, the Network menu and the off-air panel. */
public class BrowseTest extends TvHarness {
    @Test public void homeRailTabsAndCards() {
        launchLive();
        for (String section : new String[] {"Movies playing now", "News", "Music", "Sports", "Food", "Travel"}) assertNotNull(section, text(section));
        View root = activity.getWindow().getDecorView();
        root.findViewWithTag("News").performClick();
        run(500);
        // The chosen tab is stored per language, here under category_en in the dalrerio_home
        // preferences.
        assertEquals("News", context.getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE).getString("category_en", ""));
        assertNotNull(text("3 · Newsroom 3"));
        // Newsroom 3 shows and Cinema 1 does not, so the News tab filters the rail rather than
        // just scrolling it.
        assertNull(text("39 · Cinema 1"));
        // Focus on Home is kept per language and tab.
        root.findViewWithTag("en-newsroom-2").requestFocus();
        click("Guide");
        click("Home");
        assertEquals("en-newsroom-2", focused().getTag());
        // A card of the current unfiltered page tunes directly and goes full screen.
        root.findViewWithTag("en-newsroom-3").performClick();
        run(500);
        assertTrue(logged("Channel selected id=en-newsroom-3"));
        assertTrue(logged("Fullscreen=true channel=en-newsroom-3"));
        key(KeyEvent.KEYCODE_BACK);
        // A card of another page resets to the first unfiltered page that holds it.
        root.findViewWithTag("Entertainment").performClick();
        run(500);
        RecyclerView rail = root.findViewWithTag("rail:Entertainment");
        // A RecyclerView only binds visible items, so scrolling to the last card is what creates
        // the view that findViewWithTag looks for next.
        rail.scrollToPosition(rail.getAdapter().getItemCount() - 1);
        run(500);
        root.findViewWithTag("en-sponsor-showcase-1").performClick();
        until("the other page", 15_000, () -> logged("Fullscreen=true channel=en-sponsor-showcase-1"));
        // The request starts again from cursor 0 and names the channel, which is how the app finds
        // the first page that holds it.
        assertTrue(requested("cursor=0&channelId=en-sponsor-showcase-1"));
    }

    @Test public void guideGridPreviewsAndGoesFullScreen() throws Exception {
        launchLive();
        click("Guide");
        assertNotNull(text("CHANNEL GUIDE"));
        // The Guide shows times as h:mm with AM or PM, with one or two digits for the hour.
        assertTrue(texts().stream().anyMatch(t -> t.matches("\\d{1,2}:\\d{2} [AP]M")));
        assertNotNull(text("NOW  ·  "));
        View third = cell(2);
        third.requestFocus();
        until("the focused channel", 15_000, () -> logged("Network playback channel=en-newsroom-3"));
        long tunes = logCount("Network playback");
        // Focusing the same cell again must not retune, so the playback count taken before stays
        // the same.
        third.requestFocus();
        run(500);
        assertEquals(tunes, logCount("Network playback"));
        // The minute rebuild keeps the focused cell (with the server away, no lineup rebuilds it too).
        StandInServer.stop();
        // Fast-forwarding 61 s lets the minute timer fire once while no lineup can arrive.
        fastForward(61_000);
        StandInServer.start();
        assertTrue(logged("Guide restored channel=en-newsroom-3"));
        // The rebuild makes new views, so the focused cell's tag is compared by content with the
        // old cell's tag.
        long[] focused = (long[]) focused().getTag();
        assertArrayEquals((long[]) third.getTag(), focused);
        // The live title of the playing channel: the focused programme may have ended in that minute.
        cell(2).performClick();
        run(300);
        assertTrue(logged("Fullscreen=true channel=en-newsroom-3"));
    }

    private View cell(int channel) {
        for (android.widget.TextView view : views(activity.getWindow().getDecorView(), new java.util.ArrayList<>()))
            if (view.getTag() instanceof long[] && ((long[]) view.getTag())[0] == channel && view.getText().toString().startsWith("NOW")) return view;
        throw new AssertionError("No NOW cell for channel " + channel);
    }

    @Test public void fullScreenBannerComesAndGoes() {
        launchLive();
        click("Return to full screen");
        assertNotNull(text("1  /  Newsroom 1"));
        // After 6 s the banner is gone. Centre brings it back, and Menu leaves full screen and
        // returns to Home.
        fastForward(6000);
        assertNull(text("1  /  Newsroom 1"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(text("1  /  Newsroom 1"));
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(logged("Fullscreen=false"));
        assertNotNull(text("Home"));
    }

    @Test public void surfingWrapsAndPages() {
        launchLive();
        click("CH +");
        assertNotNull(text("2  /  Newsroom 2"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertNotNull(text("1  /  Newsroom 1"));
        // Past the first channel of the first page: the last page, its last channel.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        until("the last page", 15_000, () -> text("55  /  Coming Soon") != null);
        // Loading the wrapped page asks for cursor=50, the second page of 50, whose last channel
        // is 55 Coming Soon.
        assertTrue(requested("cursor=50"));
        // Past its last channel: the first page, its first channel.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        until("the first page", 15_000, () -> text("1  /  Newsroom 1") != null);
    }

    @Test public void surfingWrapsInsideTheOnlyPage() {
        // The Vietnamese lineup fits on one page, so wrapping moves from channel 1 to channel 3
        // with no page request.
        screenPreferences().edit().putString("network_language", "vi").commit();
        launchLive();
        assertNotNull(text("1  /  Nhạc Việt 1"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertNotNull(text("3  /  Thời Sự"));
        // Outside Home the D-pad surfs too.
        click("Guide");
        // D-pad down moves to the next channel, so from channel 3 it wraps to channel 1.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull(text("1  /  Nhạc Việt 1"));
    }

    @Test public void networkMenuLanguageAndCategory() {
        launchLive();
        // Two CH + clicks leave channel 3 playing, so the English memory holds channel 3, which
        // the later switch back to English restores.
        click("CH +");
        click("CH +");
        click("Network");
        // The tests below depend on this order: index 0 opens the languages, 1 the categories, and
        // 3 pages the lineup.
        assertEquals(Arrays.asList("Language: English", "Category: All categories", "Refresh published lineup", "Next50 channels",
            "App updates", "Network status", "Manage programming on livetv.example"), items());
        choose(0);
        assertEquals(Arrays.asList("English", "Tiếng Việt", "Español"), items());
        choose(1);
        until("the Vietnamese lineup", 15_000, () -> text("3  /  Thời Sự") != null);
        click("Network");
        // The first choose(0) opens the language list, and the second picks English from it.
        choose(0);
        choose(0);
        until("the last English channel", 15_000, () -> text("3  /  Newsroom 3") != null);
        click("Network");
        choose(1);
        assertEquals("All categories", items().get(0));
        assertTrue(items().contains("Movie Documentaries"));
        choose(items().indexOf("Sports"));
        until("the Sports lineup", 15_000, () -> text("23  /  Sports Center 1") != null);
        // One lineup request carries language, category and cursor together, and the new category
        // starts again at cursor 0.
        assertTrue(requested("language=en&category=Sports&cursor=0"));
    }

    @Test public void networkMenuPagesStatusAndManagement() {
        launchLive();
        click("Network");
        choose(3);
        until("the next page", 15_000, () -> requested("cursor=50"));
        until("the next page's channel", 15_000, () -> text("51  /  ") != null);
        click("Network");
        // After paging forward, the same slot offers to go back.
        assertEquals("Previous50 channels", items().get(3));
        click("Network");
        choose(items().indexOf("Network status"));
        String status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The status dialog reports the lineup revision, the language and the server's UTC time.
        assertTrue(status, status.contains("Revision: 42") && status.contains("Language: English") && status.contains("Server UTC"));
        click("Network");
        choose(items().indexOf("Manage programming on livetv.example"));
        // The management entry starts an activity whose data is the admin URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://livetv.example/admin", opened.getDataString());
    }

    @Test public void offAirPanelRefreshesAndRefills() throws Exception {
        // The remembered channel has nothing on air, so launching lands on it, and the Guide then
        // shows the off-air panel.
        screenPreferences().edit().putString("last_channel_en", "en-night-voyages-1").commit();
        launch(launcher());
        until("the off-air channel", 20_000, () -> text("54  /  Night Voyages") != null);
        click("Guide");
        until("the next start", 10_000, () -> text("NEXT ") != null);
        // The panel gives the next start in local 12-hour time, followed by the title of that
        // programme.
        assertTrue(text("NEXT ").getText().toString().matches("NEXT \\d{1,2}:\\d{2} [AP]M  ·  Coastal Roads"));
        assertNotNull(text("Language"));
        // The lineup count is taken before the click, so the wait below passes only on a new
        // request.
        long lineups = count("GET /api/v1/lineup");
        click("Refresh");
        until("a refreshed lineup", 10_000, () -> count("GET /api/v1/lineup") > lineups);
        assertTrue(requested("GET /api/v1/channels/en-night-voyages-1/now -> 200"));
        // A row with nothing published refreshes too.
        long refreshed = count("GET /api/v1/lineup");
        click("No published programs  ·  Coming Soon");
        until("another lineup", 10_000, () -> count("GET /api/v1/lineup") > refreshed);
        // Once the server has something on, the channel resyncs and plays.
        StandInServer.clockOffsetMillis = 3_700_000;
        until("the channel on air", 30_000, () -> logged("Network playback channel=en-night-voyages-1"));
    }

    private static java.util.List<String> items() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<String> result = new java.util.ArrayList<>();
        // The shadow exposes the dialog's list entries, which AlertDialog itself gives no getter
        // for.
        for (CharSequence item : shadowOf(dialog).getItems()) result.add(item.toString());
        return result;
    }

    private void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // The short run lets the effect of the click, such as a new dialog, happen before the next
        // step reads it.
        run(300);
    }
}
