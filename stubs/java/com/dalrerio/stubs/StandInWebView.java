/*
 * STAND-IN for the device's WebView engine: an https page given to loadUrl finishes loading on the
 * main looper, as the engine reports it, and every script the app evaluates is recorded.
 */
package com.dalrerio.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    @RealObject private WebView web;

    @Implementation @Override protected void loadUrl(String url) {
        super.loadUrl(url);
        // Sends no onPageStarted first, as a real WebView would.
        if (url.startsWith("https://")) new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(web, url);
        });
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
