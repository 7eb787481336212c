/*
 * STAND-IN for the device's package installer: Robolectric's session finishes the moment it is
 * committed and tells the app's status receiver nothing. Here a committed session waits, as a real
 * one does, until the installer's outcome is given with finish(), which sends the receiver the
 * status the way the installer does.
 */
package com.dalrerio.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class StandInInstaller extends ShadowPackageInstaller.ShadowSession {
    private static final Map<Integer, IntentSender> committed = new ConcurrentHashMap<>();

    @Implementation @Override protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) throw new SecurityException("OutputStream still open");
        committed.put(ReflectionHelpers.<Integer>getField(this, "sessionId"), statusReceiver);
    }

    public static boolean isCommitted(int sessionId) {
        return committed.containsKey(sessionId);
    }

    /** The installer's outcome for a committed session. */
    public static void finish(int sessionId, int status) throws IntentSender.SendIntentException {
        Intent outcome = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        committed.remove(sessionId).sendIntent(RuntimeEnvironment.getApplication(), 0, outcome, null, null);
    }
}
