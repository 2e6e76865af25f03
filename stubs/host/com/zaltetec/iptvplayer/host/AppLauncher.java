/*
 * The start: runs the app as a phone would, with Robolectric standing in for Android. Launches
 * MainActivity, prints the plug-ins registered with Capacitor and the loopback server's address,
 * and keeps the app running (its main looper turning) until standard input ends.
 */
package com.zaltetec.iptvplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.zaltetec.iptvplayer.MainActivity;

import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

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
        try (Socket probe = new Socket("127.0.0.1", 58231)) {
            System.out.println("loopback server listening on http://127.0.0.1:58231/native/");
        }
        System.out.println("app running; end standard input to stop");
        Thread stdin = new Thread(() -> {
            try (InputStream in = System.in) {
                while (in.read() != -1) { }
            } catch (Exception ignored) { }
        });
        stdin.start();
        while (stdin.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        app.pause().stop().destroy();
        System.out.println("app stopped");
    }
}
