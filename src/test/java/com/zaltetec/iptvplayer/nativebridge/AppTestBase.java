package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.zaltetec.iptvplayer.MainActivity;
import com.zaltetec.iptvplayer.host.DeviceHost;
import com.zaltetec.iptvplayer.host.RecordingWebView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and calls its plug-ins as the page does, through Capacitor's message path. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected ActivityController<MainActivity> app;
    protected Bridge bridge;
    protected WebView webView;

    @Before
    public void launch() throws Exception {
        RecordingWebView.scripts.clear();
        app = DeviceHost.launch();
        bridge = app.get().getBridge();
        assertNotNull("BridgeActivity fell back to its no-WebView layout", bridge);
        webView = bridge.getWebView();
    }

    @After
    public void close() {
        if (app != null) DeviceHost.close(app);
        pump(200, () -> false);
    }

    /** Posts {callbackId, pluginId, methodName, options} as native-bridge.js does; returns the callbackId. */
    protected String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(IDS.incrementAndGet());
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options != null ? options : new JSONObject());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** Calls a method and returns Capacitor's answer {success, data | error}. */
    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = post(plugin, method, options);
        JSONObject[] answer = new JSONObject[1];
        pump(15_000, () -> {
            List<JSONObject> a = answers(id);
            if (!a.isEmpty()) answer[0] = a.get(0);
            return answer[0] != null;
        });
        assertNotNull(plugin + "." + method + " never answered", answer[0]);
        return answer[0];
    }

    /** Calls a method that must resolve; returns its data. */
    protected JSONObject resolve(String plugin, String method, JSONObject options) throws Exception {
        JSONObject a = call(plugin, method, options);
        assertTrue(plugin + "." + method + ": " + a, a.optBoolean("success"));
        return a.optJSONObject("data") != null ? a.getJSONObject("data") : new JSONObject();
    }

    /** Calls a method that must reject; returns the rejection's message. */
    protected String reject(String plugin, String method, JSONObject options) throws Exception {
        JSONObject a = call(plugin, method, options);
        assertTrue(plugin + "." + method + " resolved: " + a, !a.optBoolean("success"));
        return a.getJSONObject("error").getString("message");
    }

    /** Calls a method that resolves until its data meets the condition; returns the last data. */
    protected JSONObject resolveWhen(String plugin, String method, JSONObject options, Predicate<JSONObject> until) {
        JSONObject[] last = new JSONObject[1];
        pump(20_000, () -> {
            try {
                last[0] = resolve(plugin, method, options);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return until.test(last[0]);
        });
        return last[0];
    }

    /** Subscribes to an event as addListener does; returns the id that its events carry. */
    protected String listen(String plugin, String event) throws Exception {
        return post(plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** The data of every event delivered so far under a listener id. */
    protected List<JSONObject> events(String listenerId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : answers(listenerId)) out.add(a.optJSONObject("data"));
        return out;
    }

    private static List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (String js : RecordingWebView.scripts) {
            if (!js.contains("\"callbackId\":\"" + callbackId + "\"")) continue;
            try {
                JSONObject answer = RecordingWebView.fromNative(js);
                if (answer != null) out.add(answer);
            } catch (Exception e) {
                throw new AssertionError(js, e);
            }
        }
        return out;
    }

    /** Gives the active network this address (a loopback one), or none when null, as the LAN side reads it. */
    protected void networkAddress(String address) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties props = null;
        if (address != null) {
            props = new LinkProperties();
            props.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 8));
        }
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
    }

    /** A private field of the app's own objects, for what a test cannot see through the bridge. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Runs the app's loopers, with the clock following real time, until done or the time is up. */
    protected static boolean pump(long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            DeviceHost.turnLoopers(20);
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }
}
