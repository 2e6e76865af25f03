/*
 * Exercises the Cast plugin through the bridge: discovery of the test device, the route chooser,
 * connecting, loading media on the receiver, play, pause and seek, remuxed loads served from the
 * LAN side, and the keep-awake foreground service. Tests find the device as the MediaRouter route
 * named LivingRoomTv.NAME and reach the receiver through a shadow of the current session's
 * RemoteMediaClient, which records the URL it fetched and the first bytes it read. Most tests
 * start with connect(), which waits for not_connected, selects the route and then waits for
 * connected. Media events are flattened into "playerState@positionMs" strings so sequences can be
 * compared as text.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.ListView;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastContext;
import com.zaltetec.iptvplayer.host.cast.LivingRoomTv;
import com.zaltetec.iptvplayer.host.cast.ShadowRemoteMediaClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class CastPluginTest extends AppTestBase {

    /**
     * Scans the router's current routes for the one named LivingRoomTv.NAME and fails the test
     * with an AssertionError instead of returning null when discovery has not listed it yet.
     */
    private MediaRouter.RouteInfo device() {
        for (MediaRouter.RouteInfo r : MediaRouter.getInstance(app.get()).getRoutes()) {
            if (LivingRoomTv.NAME.equals(r.getName())) return r;
        }
        throw new AssertionError("the device is not listed");
    }

    /** The device's receiver, behind the session's media client. */
    private ShadowRemoteMediaClient receiver() throws Exception {
        // Reads the plugin's private cast field by reflection; there is only a current session
        // once a route is connected, so call this after connect().
        CastContext cast = field(bridge.getPlugin("Cast").getInstance(), "cast");
        return Shadow.extract(cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient());
    }

    private void connect() throws Exception {
        // The first wait means the plugin has reported a status before the route is selected; the
        // second blocks until selecting it has produced a connected session.
        resolveWhen("Cast", "status", null, s -> "not_connected".equals(s.optString("state")));
        device().select();
        resolveWhen("Cast", "status", null, s -> "connected".equals(s.optString("state")));
    }

    /** The media events so far, as "playerState@positionMs". */
    private List<String> media(String listener) {
        List<String> out = new ArrayList<>();
        // A playing event at 1.5 s becomes "playing@1500"; optLong gives 0 and optString gives an
        // empty string when a key is absent.
        for (JSONObject m : events(listener)) out.add(m.optString("playerState") + "@" + m.optLong("positionMs"));
        return out;
    }

    private String lastMedia(String listener) {
        List<String> all = media(listener);
        // Throws IndexOutOfBoundsException when no media event has arrived yet, since an empty
        // list gives index -1.
        return all.get(all.size() - 1);
    }

    @Test
    public void statusListsTheDeviceThatDiscoveryFindsWhileResumed() throws Exception {
        String session = listen("Cast", "session");
        // Polls status until discovery has filled a non-empty devices array; nothing has been
        // selected, so the state is still not_connected.
        JSONObject status = resolveWhen("Cast", "status", null, s -> s.optJSONArray("devices") != null
                && s.optJSONArray("devices").length() > 0);
        assertEquals("not_connected", status.getString("state"));
        assertEquals("[\"Living Room TV\"]", status.getJSONArray("devices").toString());
        // The device key only appears once a route is connected.
        assertFalse(status.has("device"));
        // The session listener must get at least one event within 5 seconds, and the latest must
        // report not_connected.
        assertTrue(pump(5000, () -> !events(session).isEmpty()));
        assertEquals("not_connected", events(session).get(events(session).size() - 1).getString("state"));

        MediaRouteProvider provider = device().getProvider().getProviderInstance();
        // While the app is resumed the route's provider holds an active-scan discovery request;
        // pause must clear the request to null and resume must restore an active scan.
        assertTrue(provider.getDiscoveryRequest().isActiveScan());
        app.pause();
        assertNull("pause did not stop discovery", provider.getDiscoveryRequest());
        app.resume();
        assertTrue("resume did not scan again", provider.getDiscoveryRequest().isActiveScan());
    }

    @Test
    public void showPickerOpensTheChooserAndChoosingTheDeviceConnects() throws Exception {
        resolveWhen("Cast", "status", null, s -> "not_connected".equals(s.optString("state")));
        String session = listen("Cast", "session");
        // showPicker must open the library's MediaRouteChooserDialog; its list is found by the
        // mediarouter library's own view id.
        resolve("Cast", "showPicker", null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof MediaRouteChooserDialog);
        assertTrue(chooser.isShowing());
        ListView list = chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        // The result is not asserted, but getItem(0) below fails if the list is still empty after
        // 5 seconds.
        pump(5000, () -> list.getAdapter().getCount() > 0);
        assertEquals(LivingRoomTv.NAME, ((MediaRouter.RouteInfo) list.getAdapter().getItem(0)).getName());
        // Clicking the view at position 0 stands in for the user picking the device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Connecting is asynchronous, so this waits up to 5 seconds for any connected event
        // instead of checking only the latest one.
        assertTrue(pump(5000, () -> events(session).stream().anyMatch(e -> "connected".equals(e.optString("state")))));
        JSONObject connected = resolve("Cast", "status", null);
        assertEquals("connected", connected.getString("state"));
        assertEquals(LivingRoomTv.NAME, connected.getString("device"));
    }

    @Test
    public void loadPlaysTheUrlOnTheDeviceOrRejectsWhatItCannotFetch() throws Exception {
        connect();
        String media = listen("Cast", "media");
        String tone = TestMedia.tone();
        // positionMs 1500 starts playback at 1.5 s, so both the buffering and the playing events
        // report 1500; containsAll does not check their order.
        resolve("Cast", "load", new JSONObject().put("url", tone).put("positionMs", 1500));
        ShadowRemoteMediaClient receiver = receiver();
        // The receiver fetched the URL exactly as given, and its first four bytes read RIFF, the
        // WAV header of the tone.
        assertEquals(tone, receiver.fetchedUrl);
        assertEquals("RIFF", new String(receiver.fetchedHead, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(media(media).toString(), media(media).containsAll(List.of("buffering@1500", "playing@1500")));

        // A missing file makes the receiver fail with CastStatusCodes.MEDIA_ERROR; the plugin
        // rejects with that code in parentheses and emits a last media event that is idle with
        // idleReason error.
        assertEquals("the device could not load it (" + CastStatusCodes.MEDIA_ERROR + ")",
                reject("Cast", "load", new JSONObject().put("url", TestMedia.url("missing.ts"))));
        JSONObject last = events(media).get(events(media).size() - 1);
        assertEquals("idle", last.getString("playerState"));
        assertEquals("error", last.getString("idleReason"));
    }

    @Test
    public void playPauseAndSeekShowInTheMediaEvents() throws Exception {
        connect();
        String media = listen("Cast", "media");
        resolve("Cast", "load", new JSONObject().put("url", TestMedia.tone()));
        resolve("Cast", "pause", null);
        // After pause the position is wherever playback had got to, so only the state prefix is
        // checked.
        assertTrue(lastMedia(media), lastMedia(media).startsWith("paused@"));
        // Seeking while paused keeps the paused state and reports the exact target, 3000.
        resolve("Cast", "seek", new JSONObject().put("ms", 3000));
        assertEquals("paused@3000", lastMedia(media));
        resolve("Cast", "play", null);
        assertEquals("playing@3000", lastMedia(media));
        // The position runs on from there, in the progress ticks.
        assertTrue("no position tick", pump(10_000, () -> {
            JSONObject last = events(media).get(events(media).size() - 1);
            return "playing".equals(last.optString("playerState")) && last.optLong("positionMs") >= 4000;
        }));
    }

    @Test
    public void remuxedLoadServesTheDeviceMp4FromTheLanSideUntilStop() throws Exception {
        networkAddress("127.0.0.3");
        connect();
        // Creates video.ts in the test media directory before it is loaded by name.
        TestMedia.videoTs();
        // With remux true the receiver is not sent the source URL but a transcode URL on the
        // server's LAN side, whose lanInfo holds the address, the port and the LAN key.
        resolve("Cast", "load", new JSONObject().put("url", TestMedia.url("video.ts")).put("remux", true));
        ShadowRemoteMediaClient receiver = receiver();
        String[] lan = field(NativeLoopbackServer.current, "lanInfo");
        assertTrue(receiver.fetchedUrl, receiver.fetchedUrl.startsWith("http://127.0.0.3:" + lan[1] + "/native/transcode?"));
        // Bytes 4 to 7 of an MP4 hold the type of its first box, ftyp, so the receiver got MP4 and
        // not MPEG-TS.
        assertEquals("ftyp", new String(receiver.fetchedHead, 4, 4, StandardCharsets.US_ASCII));
        // A remuxed load also starts CastKeepAwakeService, with the route name in its device
        // extra.
        Intent awake = shadowOf(app.get().getApplication()).getNextStartedService();
        assertEquals(CastKeepAwakeService.class.getName(), awake.getComponent().getClassName());
        assertEquals(LivingRoomTv.NAME, awake.getStringExtra("device"));

        String session = listen("Cast", "session");
        // stop must end the session, drop the device from status, close the LAN side so lanInfo is
        // null, and stop the keep-awake service.
        resolve("Cast", "stop", null);
        assertTrue(pump(5000, () -> events(session).stream().anyMatch(e -> "not_connected".equals(e.optString("state")))));
        assertFalse(resolve("Cast", "status", null).has("device"));
        assertNull("stop left the LAN side open", field(NativeLoopbackServer.current, "lanInfo"));
        assertEquals(CastKeepAwakeService.class.getName(),
                shadowOf(app.get().getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keepAwakeServiceHoldsItsLocksInTheForegroundUntilStopped() throws Exception {
        Context context = app.get();
        // Robolectric records the start intent without running the service, so the service is
        // built from that intent by hand and driven through create and startCommand.
        CastKeepAwakeService.start(context, "Living Room TV");
        Intent started = shadowOf(app.get().getApplication()).getNextStartedService();
        assertNotNull(started);
        ServiceController<CastKeepAwakeService> service =
                Robolectric.buildService(CastKeepAwakeService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        // The notification text names the device taken from the intent's extra.
        assertEquals("Streaming to Living Room TV", shadowOf(n).getContentText().toString());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // wifiLock is private, so it is read by reflection to check that it is held.
        java.lang.reflect.Field wifiLock = CastKeepAwakeService.class.getDeclaredField("wifiLock");
        wifiLock.setAccessible(true);
        WifiManager.WifiLock wifi = (WifiManager.WifiLock) wifiLock.get(service.get());
        assertTrue(wifi.isHeld());

        // A second start command whose intent has no device extra changes the text to the generic
        // "Streaming to the TV".
        service.withIntent(new Intent(context, CastKeepAwakeService.class)).startCommand(0, 2);
        assertEquals("Streaming to the TV", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());

        // stop only records a stop request under Robolectric; destroy is driven by hand, after
        // which both locks must be released and the foreground state ended.
        CastKeepAwakeService.stop(context);
        assertEquals(CastKeepAwakeService.class.getName(),
                shadowOf(app.get().getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wake.isHeld());
        assertFalse(wifi.isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
