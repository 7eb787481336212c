/*
 * Checks what survives a restart: the screen, the full-screen state and the per-language last
 * channel kept in screenPreferences, plus a lineup and Home rail shown while the server is down.
 * The first test seeds preferences and launches with resume_playback. The second stops a live
 * activity and the server, then launches again.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dalrerio.stubs.StandInServer;

import org.junit.Test;

/** What the app remembers per language, and what it shows before the network answers. */
public class MemoryTest extends TvHarness {
    @Test public void resumeLaunchRestoresScreenFullScreenAndChannel() {
        // last_home set to false brings back the Guide, as the log line checked next shows.
        screenPreferences().edit().putBoolean("last_home", false).putBoolean("last_fullscreen", true)
            .putString("last_channel_en", "en-newsroom-4").commit();
        launch(launcher().putExtra("resume_playback", true));
        assertTrue(logged("Browse screen=guide"));
        assertTrue(logged("Fullscreen=true"));
        until("the remembered channel", 20_000, () -> logged("Last channel restore requested=en-newsroom-4 selected=en-newsroom-4 found=true"));
        until("its playback", 20_000, () -> logged("Network playback channel=en-newsroom-4"));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel up from 4 saves 5 under last_channel_en straight away.
        assertEquals("en-newsroom-5", screenPreferences().getString("last_channel_en", ""));
    }

    @Test public void restartWithoutNetworkShowsTheCachedLineupAndRail() throws Exception {
        launchLive();
        controller.pause().stop().destroy();
        StandInServer.stop();
        launch(launcher());
        run(1000);
        // Connecting… shows the server is unreached, yet channels 1 and 50 still appear on Home
        // and in the Guide from what the first run stored.
        assertNotNull(text("Connecting…"));
        assertNotNull(texts().toString(), text("1 · Newsroom 1"));
        click("Guide");
        assertNotNull(text("1   Newsroom 1"));
        assertNotNull(texts().toString(), text("50   Travel Log 1"));
    }
}
