/*
 * Shows a full-screen update screen for a release given as JSON. It downloads the package on one
 * background thread, asks for the install-unknown-apps grant when it is missing, and installs the
 * package through a PackageInstaller session. Worker tasks report back to the main thread through
 * one Handler. The release and the flags installing and waitingPermission survive recreation
 * through the saved state. After the commit, a Runnable checks once a second until the installed
 * version code reaches the release's, which opens MainActivity, or until the shared preference
 * installState reads "failed"; declining the update stores a deferral and finishes.
 */
package com.dalrerio.tv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdateActivity extends Activity {
    /**
     * Bound to the main looper, so every view update from the worker goes through it; onDestroy
     * clears all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs download and install tasks one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UpdateCopy copy;
    private AppUpdateClient client;
    private JSONObject item;
    private TextView title, body;
    private ProgressBar progress;
    private Button primary, secondary;
    /**
     * installing blocks a second install and back presses, while waitingPermission marks that the
     * settings screen was opened so onResume checks the grant again.
     */
    private boolean installing, waitingPermission;
    /**
     * Written by the worker once the download finishes and read on the main thread by install();
     * it is not part of the saved state.
     */
    private File apk;

    /**
     * Converts dp to whole pixels by rounding; at density 2.0, dp(48) gives 96 and dp(7) gives 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(8, 10, 27));
        getWindow().setNavigationBarColor(Color.rgb(8, 10, 27));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        copy = new UpdateCopy(this);
        client = new AppUpdateClient(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(24), dp(48), dp(24));
        root.setBackgroundColor(Color.rgb(8, 10, 27));
        setContentView(root);
        title = text(copy.title(), 28);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        body = text(copy.preparing(), 18);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(20);
        bodyParams.bottomMargin = dp(24);
        root.addView(body, bodyParams);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(161, 122, 255)));
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(7)));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(58));
        actionParams.topMargin = dp(28);
        root.addView(actions, actionParams);
        primary = button(copy.proceed(), true);
        secondary = button(copy.watching(), false);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(dp(240), -1);
        primaryParams.rightMargin = dp(16);
        actions.addView(primary, primaryParams);
        actions.addView(secondary, new LinearLayout.LayoutParams(dp(240), -1));
        // Stays hidden until the permission or failure screen gives it a text and a click action.
        primary.setVisibility(View.GONE);
        secondary.setOnClickListener(v -> leave());
        try {
            // On first launch the release comes from the intent extra; on recreation it comes from
            // the saved state along with both flags. Any exception here, such as unparsable JSON
            // or a missing versionCode, ends in failure().
            item = new JSONObject(
                    state == null ? getIntent().getStringExtra("release") : state.getString("release"));
            waitingPermission = state != null && state.getBoolean("permission");
            installing = state != null && state.getBoolean("installing");
            // If the installed version already matches or passes the release, for example 42
            // against 42, nothing is downloaded and main opens.
            if (client.currentVersion() >= item.getLong("versionCode")) {
                openMain();
            } else {
                prepare();
            }
        } catch (Exception ignored) {
            failure();
        }
    }

    private TextView text(String value, int size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(Color.rgb(247, 246, 255));
        text.setGravity(Gravity.CENTER);
        return text;
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setTextColor(primary ? Color.BLACK : Color.WHITE);
        StateListDrawable drawable = new StateListDrawable();
        // The focused entry with its 3 dp white stroke must come first, because a
        // StateListDrawable uses the first matching entry and the empty state set matches every
        // state.
        for (boolean focused : new boolean[] { true, false }) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(primary ? Color.rgb(161, 122, 255) : Color.rgb(28, 36, 64));
            shape.setCornerRadius(dp(6));
            if (focused) {
                shape.setStroke(dp(3), Color.WHITE);
            }
            drawable.addState(focused ? new int[] { android.R.attr.state_focused } : new int[0], shape);
        }
        button.setBackground(drawable);
        return button;
    }

    /**
     * Also serves as the retry action from failure(), so each retry downloads the package again.
     */
    private void prepare() {
        primary.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        body.setText(copy.preparing());
        worker.execute(() -> {
            try {
                // The progress callback runs on the worker, so each percent is posted to the bar,
                // whose maximum is 100.
                apk = client.download(item, percent -> handler.post(() -> progress.setProgress(percent)));
                handler.post(() -> {
                    // Does not move on if the activity is closing or an install is already
                    // running.
                    if (!isFinishing() && !installing) {
                        continueUpdate();
                    }
                });
            } catch (Exception ignored) {
                handler.post(this::failure);
            }
        });
    }

    private void continueUpdate() {
        // Checks the user's grant to install unknown apps for this package.
        if (!getPackageManager().canRequestPackageInstalls()) {
            permission();
        } else {
            install();
        }
    }

    private void permission() {
        progress.setVisibility(View.GONE);
        title.setText(copy.permission());
        body.setText(copy.permissionHelp());
        primary.setText(copy.proceed());
        primary.setVisibility(View.VISIBLE);
        primary.setOnClickListener(v -> {
            try {
                // Set before the settings screen opens so that onResume checks the grant on
                // return; it is cleared again if no such screen exists.
                waitingPermission = true;
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                waitingPermission = false;
                failure();
            }
        });
        primary.requestFocus();
    }

    private void install() {
        // Guards against a second start and against a download that has not finished.
        if (installing || apk == null) {
            return;
        }
        installing = true;
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        title.setText(copy.title());
        body.setText(copy.installing());
        worker.execute(() -> {
            int sessionId = -1;
            try {
                // If either check throws, the catch below abandons any session and shows failure.
                client.validateManifest(item);
                client.verify(item, apk);
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                params.setSize(apk.length());
                // setRequireUserAction exists only from API 31; it asks for the update to go
                // through without a confirmation prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                sessionId = installer.createSession(params);
                // Records the target version, state and session id before any bytes are written;
                // installationStatus later reads installState from this same file.
                getSharedPreferences("dalrerio_updates", MODE_PRIVATE).edit()
                        .putLong("installTarget", item.getLong("versionCode"))
                        .putString("installState", "installing").putInt("installSession", sessionId).apply();
                try (PackageInstaller.Session session = installer.openSession(sessionId);
                     FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    // Copies the file in 64 KiB chunks into the session's single entry.
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output);
                    // The installer refuses a commit while a written file is still open.
                    output.close();
                    // Using the session id as request code keeps one PendingIntent per session. On
                    // API 31 and later it must be mutable so the installer can add its result
                    // extras to the intent.
                    PendingIntent pending = PendingIntent.getBroadcast(this, sessionId,
                            new Intent(this, UpdateInstallReceiver.class)
                                    .setAction(getPackageName() + ".UPDATE_INSTALL_RESULT"),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                    : PendingIntent.FLAG_UPDATE_CURRENT);
                    session.commit(pending.getIntentSender());
                    // Polls the outcome from the commit on, as onResume does on a return.
                    handler.post(() -> {
                        // Removing before posting keeps a single polling loop, even if onResume
                        // started one already.
                        handler.removeCallbacks(installationStatus);
                        handler.post(installationStatus);
                    });
                }
            } catch (Exception ignored) {
                // sessionId is 0 or more only after createSession returned. Errors from abandoning
                // are swallowed so that failure is still shown.
                if (sessionId >= 0) {
                    try {
                        getPackageManager().getPackageInstaller().abandonSession(sessionId);
                    } catch (Exception ignoredAbandon) {
                    }
                }
                handler.post(this::failure);
            }
        });
    }

    private final Runnable installationStatus = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once failure() has cleared installing or the activity is going away.
            if (isFinishing() || isDestroyed() || !installing) {
                return;
            }
            try {
                // An exception from the version check falls through to the state check rather than
                // ending the loop.
                if (client.currentVersion() >= item.getLong("versionCode")) {
                    openMain();
                    return;
                }
            } catch (Exception ignored) {
            }
            // Only "failed" ends the loop with an error; any other value, including the default
            // "", checks again after 1000 ms.
            if ("failed".equals(getSharedPreferences("dalrerio_updates", MODE_PRIVATE)
                    .getString("installState", ""))) {
                failure();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // item is null when onCreate could not parse the release.
        if (item == null) {
            return;
        }
        try {
            if (client.currentVersion() >= item.getLong("versionCode")) {
                openMain();
                return;
            }
        } catch (Exception ignored) {
        }
        // Runs on return from the settings screen: proceed if the grant was given, otherwise show
        // the request again.
        if (waitingPermission) {
            waitingPermission = false;
            if (getPackageManager().canRequestPackageInstalls()) {
                continueUpdate();
            } else {
                permission();
            }
        }
        if (installing) {
            // Keep polling the install outcome while the session is pending.
            handler.removeCallbacks(installationStatus);
            handler.post(installationStatus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (item != null) {
            state.putString("release", item.toString());
        }
        // Saved so that recreation restores the permission and install flags checked in onCreate.
        state.putBoolean("permission", waitingPermission);
        state.putBoolean("installing", installing);
    }

    /**
     * Clearing installing stops the polling loop and lets back work again.
     */
    private void failure() {
        if (isFinishing()) {
            return;
        }
        installing = false;
        progress.setVisibility(View.GONE);
        title.setText(copy.title());
        body.setText(copy.failed());
        primary.setText(copy.retry());
        primary.setVisibility(View.VISIBLE);
        primary.setOnClickListener(v -> prepare());
        secondary.setVisibility(View.VISIBLE);
        primary.requestFocus();
    }

    private void leave() {
        if (item != null) {
            // Defers this version until now plus DEFER_INTERVAL; optLong gives 0 if versionCode is
            // absent.
            getSharedPreferences("dalrerio_updates", MODE_PRIVATE).edit()
                    .putLong("deferVersion", item.optLong("versionCode"))
                    .putLong("deferUntil", System.currentTimeMillis() + UpdatePolicy.DEFER_INTERVAL).apply();
        }
        finish();
    }

    private void openMain() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front
        // instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a session is installing.
        if (!installing) {
            leave();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, including the polling loop; shutdownNow
        // then interrupts the worker.
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }
}
