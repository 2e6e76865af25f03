/*
 * The start: runs the app as a phone would, with Robolectric standing in for Android, and plays
 * the page's part. Launches MainActivity, prints the plug-ins registered with Capacitor and the
 * loopback server's address and k, then posts each line of standard input to Capacitor's bridge
 * as native-bridge.js posts a message, and prints every answer and event that Capacitor sends back
 * to the page, one JSON line each, until standard input ends.
 */
package com.zaltetec.iptvplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.zaltetec.iptvplayer.MainActivity;
import com.zaltetec.iptvplayer.nativebridge.NativeLoopbackServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** How long the start waits for pending answers once standard input has ended. */
    private static final long PENDING_WAIT_MS = 5000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = DeviceHost.launch();
        Bridge bridge = app.get().getBridge();
        for (String id : new String[] {"NativePlayer", "NativeViews", "Cast", "StoreReview"}) {
            System.out.println("plug-in " + id + ": "
                    + (bridge.getPlugin(id) != null ? bridge.getPlugin(id).getInstance().getClass().getName() : "MISSING"));
        }
        WebView webView = bridge.getWebView();
        NativeLoopbackServer.PageInterface loopback =
                (NativeLoopbackServer.PageInterface) shadowOf(webView).getJavascriptInterface("nativeLoopback");
        System.out.println("loopback server listening on " + loopback.url() + " (k=" + loopback.k() + ")");
        System.out.println("app running: one bridge message a line on standard input; end it to stop");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();

        MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        Set<String> pending = new HashSet<>();
        int lineNo = 0;
        long end = Long.MAX_VALUE; // set once standard input has ended
        while (end == Long.MAX_VALUE || (!pending.isEmpty() && System.currentTimeMillis() < end)) {
            for (String line; (line = lines.poll()) != null; ) {
                lineNo++;
                if (line.isBlank()) continue;
                try {
                    JSONObject msg = new JSONObject(line);
                    if (!msg.has("callbackId")) msg.put("callbackId", "line-" + lineNo);
                    // A listener's call stays open for its events: it has no answer to wait for.
                    if (!"addListener".equals(msg.optString("methodName"))) pending.add(msg.getString("callbackId"));
                    page.postMessage(msg.toString());
                } catch (JSONException e) {
                    System.out.println(new JSONObject().put("line", lineNo).put("error", "not JSON: " + e.getMessage()));
                }
            }
            DeviceHost.turnLoopers(20);
            // Scripts are evaluated on the main looper, which only this thread turns.
            for (String js : RecordingWebView.scripts) {
                JSONObject answer = RecordingWebView.fromNative(js);
                if (answer == null) continue;
                System.out.println(answer);
                pending.remove(answer.optString("callbackId"));
            }
            RecordingWebView.scripts.clear();
            if (end == Long.MAX_VALUE && !stdin.isAlive() && lines.isEmpty()) end = System.currentTimeMillis() + PENDING_WAIT_MS;
            Thread.sleep(20);
        }
        DeviceHost.close(app);
        System.out.println("app stopped");
    }
}
