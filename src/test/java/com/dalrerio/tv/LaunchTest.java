/*
 * Checks the first launch end to end, along with the manifest entries used for app updates. The
 * launch test expects the launcher intent to target MainActivity, the main controls and the first
 * channel on screen, a clock tagged with a Pacific time zone, one of the news titles, and requests
 * to the lineup, home, playback session, source and video hosts. The registration test asks
 * PackageManager for AppUpdateActivity, and for the receiver of ACTION_MY_PACKAGE_REPLACED limited
 * to this package.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LaunchTest extends TvHarness {
    /** The launcher opens Home on the server's lineup and clock, with the channel playing. */
    @Test public void launcherOpensHomeOnTheServerLineup() {
        Intent intent = launcher();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        launchLive();
        for (String part : new String[] {"DALRERIO", "Home", "Guide", "CH −", "CH +", "Network", "1  /  Newsroom 1 · English", "1 · Newsroom 1"})
            assertNotNull(part, text(part));
        // P[SD]T accepts both standard and daylight Pacific time, so the check holds all year.
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.matches("\\d{1,2}:\\d{2} [AP]M P[SD]T")));
        List<String> news = Arrays.asList("World Report", "Market Hour", "Weather Desk");
        // Any one of the three titles passes, so the check does not depend on which programme is
        // on air at run time.
        assertTrue(texts().toString(), texts().stream().anyMatch(news::contains));
        for (String request : new String[] {"broadcast.example GET /api/v1/lineup", "broadcast.example GET /api/v1/home?language=en",
                "tvhub.example GET /api/playback/session", "tvhub.example GET /api/playback/source?channelId=en-newsroom-1", "googlevideo.com GET /videoplayback"})
            assertTrue(request, requested(request));
    }

    /** The update activity and receiver are registered as the code uses them. */
    @Test public void updateComponentsAreRegistered() throws Exception {
        PackageManager packages = context.getPackageManager();
        assertNotNull(packages.getActivityInfo(new ComponentName(context, AppUpdateActivity.class), 0));
        List<ResolveInfo> replaced = packages.queryBroadcastReceivers(
            new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()), 0);
        // get(0) takes the first match, and an empty result throws here instead of failing an
        // assertion.
        assertEquals(UpdateInstallReceiver.class.getName(), replaced.get(0).activityInfo.name);
    }
}
