/*
 * Handles two kinds of broadcasts: the system notice that this app's package was replaced, and
 * status results from a PackageInstaller session. Progress is written as "installState" in the
 * "dalrerio_updates" preferences. An update counts as complete only once the installed version
 * code reaches the stored "installTarget". The pending-update fields are then cleared and the main
 * activity is reopened with a request to resume playback.
 */
package com.dalrerio.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) { completed(context); return; }
    // A broadcast without a status is treated as a failure.
    int status = intent.getIntExtra(
        PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // If the confirmation intent is missing or launching it throws, execution falls through and
      // the state is recorded as "failed".
      if (confirm != null) {
        try {
          context.getSharedPreferences("dalrerio_updates", Context.MODE_PRIVATE)
              .edit().putString("installState", "confirmation").apply();
          // A receiver has no activity task of its own, so starting the confirmation screen needs
          // NEW_TASK.
          context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          return;
        } catch (Exception ignored) {}
      }
    }
    if (status == PackageInstaller.STATUS_SUCCESS) { completed(context); return; }
    context.getSharedPreferences("dalrerio_updates", Context.MODE_PRIVATE)
        .edit().putString("installState", "failed").apply();
    Log.i("DALRERIO", "Update installation did not finish; status=" + status);
  }

  private void completed(Context c) {
    SharedPreferences p = c.getSharedPreferences("dalrerio_updates", Context.MODE_PRIVATE);
    long target = p.getLong("installTarget", 0);
    // A target of 0 means no update is pending, so a package-replaced broadcast without one does
    // nothing.
    if (target <= 0) return;
    try {
      var info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      // getLongVersionCode exists only from API 28; older devices use the int versionCode.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode() : info.versionCode;
      // If the code is still below the target, nothing is cleared and no activity is opened.
      if (code >= target) {
        p.edit().putLong("installTarget", 0).putString("installState", "completed")
            .putInt("installSession", -1).apply();
        Log.i("DALRERIO", "App update installed versionCode=" + code);
        c.startActivity(new Intent(c, MainActivity.class)
            .putExtra("resume_playback", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      }
    } catch (Exception ignored) {}
  }
}
