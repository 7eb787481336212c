/*
 * Runs update checks for one activity: timed background checks on a single worker thread, an
 * optional manual check with dialogs, and an offer dialog once a verified update has been
 * downloaded. The worker performs the client's network and file work and posts every result back
 * through the main-thread handler, where the busy flag and dialogs are updated. The activity calls
 * resume and pause from its lifecycle and close when it ends; an offer that arrives while paused
 * is held and shown on the next resume. The last check time and the user's deferral live in shared
 * preferences.
 */
package com.dalrerio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdateCoordinator {
  private final Activity activity;
  private final AppUpdateClient client;
  private final SharedPreferences preferences;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * A single Runnable instance, so removeCallbacks can cancel whichever automatic check is
   * scheduled.
   */
  private final Runnable poll = () -> check(false);
  private boolean resumed;
  /**
   * Set when a check starts and cleared only by finishCheck on the main thread, so checks never
   * overlap.
   */
  private boolean busy;
  private boolean closed;
  private AlertDialog progress;
  private JSONObject pendingOffer;

  public AppUpdateCoordinator(Activity value) {
    activity = value;
    client = new AppUpdateClient(value);
    preferences = value.getSharedPreferences("dalrerio_updates", Context.MODE_PRIVATE);
  }

  public void resume() {
    // Clears any scheduled poll, shows a held offer after 2 seconds and schedules the next
    // automatic check 8 seconds out.
    resumed = true;
    handler.removeCallbacks(poll);
    JSONObject pending = pendingOffer;
    if (pending != null) {
      pendingOffer = null;
      handler.postDelayed(() -> offer(pending), 2000);
    }
    handler.postDelayed(poll, 8000);
  }

  public void pause() {
    resumed = false;
    // A worker task already running keeps going; its result is held in pendingOffer by offer().
    handler.removeCallbacks(poll);
  }

  public void close() {
    closed = true;
    handler.removeCallbacksAndMessages(null);
    // Interrupting the worker makes a running download loop throw and stop.
    worker.shutdownNow();
    AlertDialog dialog = progress;
    if (dialog != null) dialog.dismiss();
  }

  public void check(boolean manual) {
    if (busy || closed) return;
    // When UpdatePolicy says it is too soon, the next poll is scheduled one interval later without
    // any network request.
    if (!UpdatePolicy.shouldCheck(System.currentTimeMillis()
        , preferences.getLong("lastCheck", 0), manual)) {
      handler.postDelayed(poll, UpdatePolicy.CHECK_INTERVAL);
      return;
    }
    busy = true;
    UpdateCopy copy = new UpdateCopy(activity);
    if (manual) {
      progress = new AlertDialog.Builder(activity).setTitle(copy.title())
          .setMessage(copy.checking()).setCancelable(false).create();
      progress.show();
    }
    worker.execute(() -> {
      try {
        JSONObject release = client.latest();
        preferences.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
        // Automatic checks skip a release the user deferred, as decided by UpdatePolicy from
        // deferUntil and deferVersion; manual checks ignore the deferral.
        if (release == null || (UpdatePolicy.deferred(System.currentTimeMillis()
            , preferences.getLong("deferUntil", 0), release.getLong("versionCode")
            , preferences.getLong("deferVersion", 0)) && !manual)) {
          handler.post(() -> {
            finishCheck();
            if (manual && !activity.isFinishing()) {
              new AlertDialog.Builder(activity).setTitle(copy.current())
                  .setMessage("DALRERIO " + client.currentName())
                  .setPositiveButton(copy.close(), null)
                  .show();
            }
          });
        } else {
          // The file is downloaded and verified before the offer appears, so accepting the offer
          // has a file already on disk.
          client.download(release, percent -> {
          });
          handler.post(() -> offer(release));
        }
      } catch (Exception error) {
        // Only messages from a fixed list are logged as they are; any other message is logged as
        // "request deferred".
        Log.w("DALRERIO"
            , "App update preparation failed: " + error.getClass().getSimpleName()
            + " " + safeReason(error));
        handler.post(() -> {
          finishCheck();
          if (manual && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle(copy.title())
                .setMessage(copy.failed())
                .setPositiveButton(copy.retry(), (d, w) -> check(true))
                .setNegativeButton(copy.watching(), null)
                .show();
          }
        });
      } finally {
        // Runs after success or failure alike, so one automatic check is rescheduled unless the
        // coordinator was closed.
        handler.post(() -> {
          handler.removeCallbacks(poll);
          if (!closed) handler.postDelayed(poll, UpdatePolicy.CHECK_INTERVAL);
        });
      }
    });
  }

  private static String safeReason(Exception error) {
    String message = error.getMessage();
    List<String> safe = Arrays.asList("Unverified update", "Unverified signer"
        , "Update check unavailable", "Unverified update manifest", "Update signer mismatch"
        , "Update is not compatible with this box", "Update download unavailable"
        , "Update download interrupted", "Update size mismatch", "Could not save update"
        , "Update checksum mismatch", "Update identity mismatch"
        , "Device update access unavailable", "Response too large");
    return safe.contains(message) ? message : "request deferred";
  }

  private void finishCheck() {
    busy = false;
    if (progress != null) {
      progress.dismiss();
      progress = null;
    }
  }

  private void offer(JSONObject release) {
    finishCheck();
    // After close, or while the activity is finishing or destroyed, the release is dropped.
    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
    if (!resumed) {
      pendingOffer = release;
      return;
    }
    // Retries every 3 seconds until the window has focus, for example while another dialog is
    // showing.
    if (!activity.hasWindowFocus()) {
      handler.postDelayed(() -> offer(release), 3000);
      return;
    }
    UpdateCopy copy = new UpdateCopy(activity);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(copy.title() + " · " + release.optString("versionName"))
        .setMessage(copy.ready())
        .setPositiveButton(copy.update(), (d, w) -> activity.startActivity(
            new Intent(activity, AppUpdateActivity.class)
                .putExtra("release", release.toString())))
        .setNegativeButton(copy.watching(), (d, w) -> defer(release))
        .setOnCancelListener(d -> defer(release))
        .create();
    // Moves focus to the update button so directional navigation starts there.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus());
    dialog.show();
  }

  private void defer(JSONObject release) {
    // Stores the version code and an expiry of now plus DEFER_INTERVAL; check() passes both values
    // to UpdatePolicy.deferred.
    preferences.edit().putLong("deferVersion", release.optLong("versionCode"))
        .putLong("deferUntil", System.currentTimeMillis() + UpdatePolicy.DEFER_INTERVAL).apply();
  }
}
