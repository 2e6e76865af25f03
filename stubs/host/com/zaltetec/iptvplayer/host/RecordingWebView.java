/*
 * Stand-in for the page's side of the WebView, which Robolectric does not run: keeps every script
 * that Capacitor evaluates in the WebView, its answers and events among them. Used by the start
 * and the tests.
 */
package com.zaltetec.iptvplayer.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The answer or event that a script hands the page, {callbackId, success, data | error}; null for other scripts. */
    public static JSONObject fromNative(String script) throws JSONException {
        if (!script.startsWith(FROM_NATIVE)) return null;
        return new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
    }
}
