/*
 * The start: launches the app as Android does, from the launcher intent in its manifest, under
 * Robolectric (the device), on the stand-ins. Run by stubs/start, never as a test. It runs the main
 * looper in real time for start.seconds, sends the remote keys in start.keys, prints the app's
 * DALRERIO log lines and the stand-in's requests, and saves the screen under target/screens/.
 */
package com.dalrerio.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int printedLogs, printedRequests;

    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceParts.prepare(context);
        Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
            .setup().windowFocusChanged(true).get();
        DeviceParts.showSurfaces(activity);
        run(Duration.ofSeconds(Long.getLong("start.seconds", 20)));
        screen(activity, "start");
        String keys = System.getProperty("start.keys", "");
        int step = 0;
        for (String name : keys.isEmpty() ? new String[0] : keys.split(",")) {
            int code = KeyEvent.keyCodeFromString(name.trim());
            System.out.println("key: " + name.trim());
            // Each key is a down event and then an up event, sent straight to the activity rather
            // than through the input system as a remote's key would be. Both events have event
            // times of zero and no repeats.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            DeviceParts.showSurfaces(activity);
            run(Duration.ofSeconds(4));
            screen(activity, "key-" + (++step) + "-" + name.trim());
        }
    }

    private void run(Duration time) throws InterruptedException {
        for (long left = time.toMillis(); left > 0; left -= 500) {
            DeviceParts.run(Duration.ofMillis(500));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DALRERIO");
            for (; printedLogs < logs.size(); printedLogs++) System.out.println("app: " + logs.get(printedLogs).msg);
            for (; printedRequests < StandInServer.requests.size(); printedRequests++) System.out.println("stand-in: " + StandInServer.requests.get(printedRequests));
        }
    }

    private static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + file);
    }
}
