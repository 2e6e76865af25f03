/*
 * Stand-in for what a phone gives the app and Robolectric lacks: an installed WebView package
 * (Capacitor checks its version), and the app's ffmpeg in nativeLibraryDir, where a phone's
 * installer unpacks it (here Debian's /usr/bin/ffmpeg, linked). Used by the start and the tests.
 */
package com.zaltetec.iptvplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.zaltetec.iptvplayer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class DeviceHost {
    public static final String FFMPEG = "/usr/bin/ffmpeg";

    private DeviceHost() {}

    /** Launches MainActivity as the launcher would, through create, start and resume. */
    public static ActivityController<MainActivity> launch() throws IOException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        linkFfmpeg();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Closes the app as the end of its process would: pauses, stops and destroys the activity, and
     * drops MediaRouter's router, which would otherwise outlive the app into the next one.
     */
    public static void close(ActivityController<MainActivity> app) {
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
        MediaRouter.resetGlobalRouter();
    }

    /** Runs Capacitor's plug-in thread and the main looper, the clock advancing by ms. */
    public static void turnLoopers(long ms) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && "CapacitorPlugins".equals(l.getThread().getName())) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void linkFfmpeg() throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(System.getProperty("java.io.tmpdir"), "native-lib").getPath();
        }
        File link = new File(info.nativeLibraryDir, "libffmpeg.so");
        link.getParentFile().mkdirs();
        if (!link.exists()) Files.createSymbolicLink(link.toPath(), new File(FFMPEG).toPath());
    }
}
