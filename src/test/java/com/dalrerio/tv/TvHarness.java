/*
 * Base for Robolectric tests of the TV app. Before each test it resets the static state of
 * StandInServer and StandInWebView and readies the device through DeviceParts. After each test it
 * tears down any launched activity and starts the server again. Tests open MainActivity through
 * launch or launchLive, which set controller, activity and screen. They then wait on conditions
 * with until, which advances the main looper in real time, or use fastForward to move looper time
 * faster. Other helpers walk the view tree to find text, press keys and click views, and count log
 * lines under the app's tag and the request lines the server recorded.
 */
package com.dalrerio.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrerio.stubs.DeviceParts;
import com.dalrerio.stubs.StandInServer;
import com.dalrerio.stubs.StandInWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does, on the stand-ins, and drives it as a viewer would. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvHarness {
    protected Context context;
    /**
     * Set only by launch, so close tears down only when a test actually launched something.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The activity in front, whose views text() and click() look at. */
    protected Activity screen;

    @Before public void device() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // These are static, so they outlive a test; without this reset, a previous test's clock
        // skew and request lines would leak into count and requested.
        StandInServer.clockOffsetMillis = 0;
        StandInServer.requests.clear();
        StandInWebView.scripts.clear();
        // Starts the server, registers the video decoder and gives the installed package its
        // signing certificate, all before any activity exists.
        DeviceParts.prepare(context);
    }

    @After public void close() throws Exception {
        // Runs the lifecycle in order down to destroy, so the activity's own cleanup happens
        // before the next test.
        if (controller != null) controller.pause().stop().destroy();
        // Several tests stop the server, so it is started again on the way out.
        StandInServer.start();
    }

    Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume to visible; the focus change
        // then lets key dispatch and findFocus work as on a focused screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        screen = activity;
        // Each TextureView gets a surface only when DeviceParts calls its listener, so without
        // this the player has nowhere to render.
        DeviceParts.showSurfaces(activity);
        return activity;
    }

    /** Launches and waits until the selected channel plays live. */
    MainActivity launchLive() {
        launch(launcher());
        until("live playback", 30_000, this::live);
        return activity;
    }

    /** The player's status line says Live (it is hidden on Home, so any view counts). */
    boolean live() {
        // Unlike text(), this ignores isShown, matches the whole string exactly and always reads
        // the launched activity rather than screen.
        return views(activity.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(v -> v.getText().toString().equals("Live"));
    }

    View focused() {
        return activity.getWindow().getDecorView().findFocus();
    }

    SharedPreferences screenPreferences() {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Runs the main looper in real time until the condition holds. */
    void until(String what, long timeoutMillis, BooleanSupplier condition) {
        // The deadline is in wall-clock time, not looper time, so a condition that never holds
        // fails after timeoutMillis of real time, listing the visible texts.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen: " + texts());
            // Each failed check lets 100 ms of real time pass on the looper before the condition
            // is checked again.
            run(100);
        }
    }

    void run(long millis) {
        // The interruption is turned into an AssertionError, so callers need no throws clause.
        try { DeviceParts.run(Duration.ofMillis(millis)); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Lets looper time pass 20 times faster than real time, for timers and backoffs. */
    void fastForward(long millis) {
        // Each step sleeps 25 ms and advances the looper 500 ms, which is 20 times real time. The
        // total is rounded up to a multiple of 500, so 1200 runs three steps and moves 1500 ms.
        for (long left = millis; left > 0; left -= 500) {
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    void key(int code) {
        // Sends both halves of a press, as a remote does, then gives the handlers 200 ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(200);
    }

    /** The first view on screen whose text starts with the given text, or null. */
    TextView text(String start) {
        // Searches screen, which may be an activity other than the launched one. Only shown views
        // match by prefix, and depth-first order decides which of several wins.
        for (TextView view : views(screen.getWindow().getDecorView(), new ArrayList<>()))
            if (view.isShown() && view.getText().toString().startsWith(start)) return view;
        return null;
    }

    List<String> texts() {
        List<String> result = new ArrayList<>();
        // Empty when no screen has been set, so until can build its failure message even before a
        // launch.
        if (screen != null) for (TextView view : views(screen.getWindow().getDecorView(), new ArrayList<>()))
            if (view.isShown() && view.getText().length() > 0) result.add(view.getText().toString());
        return result;
    }

    static List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        // Depth-first, each parent before its children, adding to the caller's list and returning
        // that same list.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    void click(String start) {
        TextView view = text(start);
        // Fails with the visible texts instead of a NullPointerException on the next line.
        if (view == null) fail("No \"" + start + "\" on screen: " + texts());
        view.performClick();
        run(200);
    }

    static boolean logged(String start) {
        // True as soon as any message logged under the app's tag starts with the prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DALRERIO")) if (item.msg.startsWith(start)) return true;
        return false;
    }

    static long logCount(String start) {
        return ShadowLog.getLogsForTag("DALRERIO").stream().filter(item -> item.msg.startsWith(start)).count();
    }

    static long count(String part) {
        // Holds the list's lock while streaming, as requested does. It matches anywhere in a line,
        // unlike the log helpers, which match prefixes.
        synchronized (StandInServer.requests) { return StandInServer.requests.stream().filter(line -> line.contains(part)).count(); }
    }

    static boolean requested(String part) {
        synchronized (StandInServer.requests) {
            for (String line : StandInServer.requests) if (line.contains(part)) return true;
        }
        return false;
    }
}
