/*
 * Drives the update path through the running app. It covers the automatic offer once playback is
 * live, the handoff to AppUpdateActivity, the unknown-sources setup step, the committed installer
 * session and the relaunch after the package is replaced. Progress is read from the
 * dalrerio_updates preferences: installState, installSession, installTarget, deferVersion,
 * deferUntil and lastCheck. It is also read from the dialogs Robolectric records and from
 * StandInInstaller's sessions, which tests complete by calling finish with a status. installed()
 * rewrites the package's version, so later checks see the new one.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.dalrerio.stubs.StandInInstaller;
import com.dalrerio.stubs.StandInServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check, the offer, the install and the relaunch. */
public class UpdateTest extends TvHarness {
    private SharedPreferences updates() {
        return context.getSharedPreferences("dalrerio_updates", Context.MODE_PRIVATE);
    }

    private AlertDialog dialog(String title) {
        // Waits for the latest dialog to be showing with exactly this title, so a checking dialog
        // and its result dialog can be told apart.
        until("the dialog " + title, 30_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).equals(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void installed(int version) {
        // Changes the package record in place, as the system does after replacing the app. The
        // version code, long code and name are set together, so 6 becomes name 0.6.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionCode = version;
        info.setLongVersionCode(version);
        info.versionName = "0." + version;
    }

    private void checkFromMenu() {
        click("Network");
        // Picks item 4 from the Network menu's list; the index must follow the menu's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
    }

    @Test public void automaticOfferLeadsToACommittedInstallAndARelaunch() throws Exception {
        launchLive();
        // No check is started by hand: the offer appears on its own after launch.
        AlertDialog offer = dialog("DALRERIO update · 0.6");
        File folder = new File(context.getFilesDir(), "app-updates");
        // One downloaded file is already in the updates folder when the offer shows.
        assertEquals(1, folder.list().length);
        assertEquals("Update now", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // Update now only records an intent to start AppUpdateActivity. The test builds that
        // activity from the intent and points screen at it so text lookups search it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<AppUpdateActivity> update = Robolectric.buildActivity(AppUpdateActivity.class, started).setup();
        screen = update.get();
        until("the setup step", 20_000, () -> text("One quick setup") != null);
        click("Continue");
        // Without permission to install packages, Continue opens the unknown-sources settings for
        // this package.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dalrerio.tv", settings.getDataString());
        // The viewer allows this source, then comes back.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for coming back from settings; after this, the screen goes
        // on to install.
        update.pause().resume();
        // installState turns to installing once the session is committed; installSession holds its
        // id.
        until("the committed session", 20_000, () -> "installing".equals(updates().getString("installState", "")));
        assertNotNull(text("Finishing your update…"));
        int session = updates().getInt("installSession", -1);
        // Waits for the session committed under the id the app stored.
        until("the commit", 5_000, () -> StandInInstaller.isCommitted(session));
        assertEquals(6, updates().getLong("installTarget", 0));
        // The installer finishes and the system replaces the package.
        StandInInstaller.finish(session, PackageInstaller.STATUS_SUCCESS);
        run(300);
        installed(6);
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        run(1500);
        assertEquals("completed", updates().getString("installState", ""));
        // The receiver reopens the app to resume playback, and the update screen, polling, leaves.
        boolean resumed = false;
        // Drains every recorded start, since others may come first, looking for MainActivity with
        // resume_playback set.
        for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
            resumed |= opened.getComponent().getClassName().equals(MainActivity.class.getName()) && opened.getBooleanExtra("resume_playback", false);
        assertTrue(resumed);
        assertTrue(screen.isFinishing());
    }

    /**
     * Keep watching stores the offered version and a deferral past 23 hours. After a relaunch with
     * lastCheck cleared, the check runs but shows no dialog, while a manual check from the menu
     * still offers it.
     */
    @Test public void keepWatchingDefersAutomaticOffersOnly() {
        launchLive();
        dialog("DALRERIO update · 0.6").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertEquals(6, updates().getLong("deferVersion", 0));
        assertTrue(updates().getLong("deferUntil", 0) > System.currentTimeMillis() + 23 * 3600_000L);
        controller.pause().stop().destroy();
        // Zeroing lastCheck makes the next launch check again at once.
        updates().edit().putLong("lastCheck", 0).commit();
        // Forgets the earlier offer, so assertNull below sees only new dialogs.
        ShadowAlertDialog.reset();
        StandInServer.requests.clear();
        launchLive();
        until("the next automatic check", 30_000, () -> requested("updates.example GET /api/v1/app-updates"));
        // Leaves three seconds after the request for a dialog to appear, if one were going to.
        run(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        checkFromMenu();
        dialog("DALRERIO update · 0.6");
    }

    @Test public void manualCheckSaysUpToDateOrFailed() {
        // With version 6 installed and lastCheck set to now, no automatic check runs, so every
        // dialog here comes from the menu.
        installed(6);
        updates().edit().putLong("lastCheck", System.currentTimeMillis()).commit();
        launchLive();
        // The server is down, so the manual check must end in the failure message.
        StandInServer.stop();
        checkFromMenu();
        assertEquals("Checking for an update…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        until("the failure", 20_000, () -> new UpdateCopy(context).failed().equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep watching", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Restarts the server before the retry, so the second check reaches it and finds version 6
        // current.
        try { StandInServer.start(); } catch (Exception e) { throw new AssertionError(e); }
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals("DALRERIO 0.6", shadowOf(dialog("DALRERIO is up to date.")).getMessage().toString());
    }

    /**
     * Sends results straight to UpdateInstallReceiver. Pending user action stores confirmation and
     * starts the system's confirm intent with FLAG_ACTIVITY_NEW_TASK, needed when starting outside
     * an activity; a storage failure stores failed.
     */
    @Test public void receiverRecordsEachOutcome() {
        String result = context.getPackageName() + ".UPDATE_INSTALL_RESULT";
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        context.sendBroadcast(new Intent(context, UpdateInstallReceiver.class).setAction(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        run(300);
        assertEquals("confirmation", updates().getString("installState", ""));
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        context.sendBroadcast(new Intent(context, UpdateInstallReceiver.class).setAction(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        run(300);
        assertEquals("failed", updates().getString("installState", ""));
        // A replaced package without a pending update reopens nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        run(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test public void failedInstallOffersRetryAndBackDefers() throws Exception {
        // Permission is granted before the screen opens, so it goes straight to download and
        // commit with no setup step.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        String release = new AppUpdateClient(context).latest().toString();
        ActivityController<AppUpdateActivity> update = Robolectric.buildActivity(AppUpdateActivity.class,
            new Intent(context, AppUpdateActivity.class).putExtra("release", release)).setup();
        screen = update.get();
        until("the committed session", 20_000, () -> StandInInstaller.isCommitted(updates().getInt("installSession", -1)));
        // Back while the install is in progress leaves the screen open.
        update.get().onBackPressed();
        assertTrue(texts().toString(), !screen.isFinishing());
        // The first round fails and retries; the second fails and stays on the failure screen.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The screen polls the committed session's outcome while it stays in front.
            StandInInstaller.finish(updates().getInt("installSession", -1), PackageInstaller.STATUS_FAILURE_ABORTED);
            until("the failure screen", 5_000, () -> text(new UpdateCopy(context).failed()) != null);
            if (attempt == 1) break;
            // Try again starts over from the download.
            text("Try again").performClick();
            assertNotNull(text("Preparing your update…"));
            until("the next session", 20_000, () -> StandInInstaller.isCommitted(updates().getInt("installSession", -1)));
        }
        // Back from the failure screen closes it and defers version 6, as Keep watching does for
        // offers.
        update.get().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(6, updates().getLong("deferVersion", 0));
    }
}
