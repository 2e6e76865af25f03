package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class CastPluginTest extends AppTestBase {

    /** No Google Play services here: the real Cast framework fails and the plug-in says so. */
    @Test
    public void withoutCastTheMethodsAnswerAsUnsupported() throws Exception {
        assertEquals("unsupported",
                resolveWhen("Cast", "status", null, s -> "unsupported".equals(s.optString("state"))).getString("state"));
        assertEquals("unsupported", reject("Cast", "showPicker", null));
        assertEquals("no url", reject("Cast", "load", new JSONObject()));

        ConnectivityManager cm = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties props = new LinkProperties();
        props.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.3"), 8));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        JSONObject remux = new JSONObject().put("url", TestMedia.url("video.ts")).put("remux", true);
        assertEquals("not connected", reject("Cast", "load", remux));
        String[] lan = field(NativeLoopbackServer.current, "lanInfo");
        assertEquals("load did not open the LAN side", "127.0.0.3", lan[0]);

        resolve("Cast", "play", null);
        resolve("Cast", "pause", null);
        resolve("Cast", "seek", new JSONObject().put("ms", 5000));
        resolve("Cast", "stop", null);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), null);
        assertNull("stop left the LAN side open", NativeLoopbackServer.current.openLan());
    }

    @Test
    public void keepAwakeServiceHoldsItsLocksInTheForegroundUntilStopped() throws Exception {
        Context context = app.get();
        CastKeepAwakeService.start(context, "Living Room TV");
        Intent started = shadowOf(app.get().getApplication()).getNextStartedService();
        assertNotNull(started);
        ServiceController<CastKeepAwakeService> service =
                Robolectric.buildService(CastKeepAwakeService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        assertEquals("Streaming to Living Room TV", shadowOf(n).getContentText().toString());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        java.lang.reflect.Field wifiLock = CastKeepAwakeService.class.getDeclaredField("wifiLock");
        wifiLock.setAccessible(true);
        WifiManager.WifiLock wifi = (WifiManager.WifiLock) wifiLock.get(service.get());
        assertTrue(wifi.isHeld());

        service.withIntent(new Intent(context, CastKeepAwakeService.class)).startCommand(0, 2);
        assertEquals("Streaming to the TV", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());

        CastKeepAwakeService.stop(context);
        assertEquals(CastKeepAwakeService.class.getName(),
                shadowOf(app.get().getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wake.isHeld());
        assertFalse(wifi.isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
