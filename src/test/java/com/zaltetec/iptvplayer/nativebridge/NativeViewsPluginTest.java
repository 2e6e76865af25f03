/*
 * Tests the NativeViews plugin: small players, called tiles, keyed by id and shown in one layer
 * over the page, placed from page rectangles scaled by the display density, started muted, and
 * reported on or closed one at a time or all at once; an app pause tears them all down. The tiles
 * map, the layer and each tile's frame and player are private and read by reflection.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NativeViewsPluginTest extends AppTestBase {

    private Map<String, Object> tiles() throws Exception {
        // Reads the plugin's private map of tiles by id.
        return field(bridge.getPlugin("NativeViews").getInstance(), "tiles");
    }

    private FrameLayout frame(String id) throws Exception {
        return field(tiles().get(id), "frame");
    }

    private JSONObject state(String id, String until) throws Exception {
        // Polls until the named key exists or the state equals it, so "error" matches on the error
        // key and "ready" on the state value.
        return resolveWhen("NativeViews", "state", new JSONObject().put("id", id),
                s -> s.has(until) || until.equals(s.optString("state")));
    }

    private static JSONObject rect(double x, double y, double w, double h) throws Exception {
        // A page rectangle given as x, y, width and height, before scaling by density.
        return new JSONObject().put("x", x).put("y", y).put("w", w).put("h", h);
    }

    @Test
    public void tilesOpenMoveSoundReportAndClose() throws Exception {
        String wav = TestMedia.tone();
        float density = app.get().getResources().getDisplayMetrics().density;
        resolve("NativeViews", "open", new JSONObject().put("id", "a").put("url", wav).put("rect", rect(10, 20, 100, 50)));
        ViewGroup root = (ViewGroup) webView.getParent();
        resolve("NativeViews", "open", new JSONObject().put("id", "b").put("url", TestMedia.url(TestMedia.videoTs().getName()))
                .put("rect", rect(5, 6, 80, 45)));

        FrameLayout layer = field(bridge.getPlugin("NativeViews").getInstance(), "layer");
        assertEquals(root, layer.getParent());
        // The layer is added after the WebView in the same parent, so it is drawn over the page.
        assertTrue("the layer is not over the page", root.indexOfChild(layer) > root.indexOfChild(webView));
        assertEquals(2, layer.getChildCount());
        FrameLayout.LayoutParams a = (FrameLayout.LayoutParams) frame("a").getLayoutParams();
        // Sizes are page units times density, rounded, and margins add the WebView's own offset:
        // at density 2, rect x 10 gives a leftMargin of webView.getLeft() + 20.
        assertEquals(Math.round(100 * density), a.width);
        assertEquals(Math.round(50 * density), a.height);
        assertEquals(webView.getLeft() + Math.round(10 * density), a.leftMargin);
        assertEquals(webView.getTop() + Math.round(20 * density), a.topMargin);
        FrameLayout.LayoutParams b = (FrameLayout.LayoutParams) frame("b").getLayoutParams();
        assertEquals(Math.round(45 * density), b.height);
        assertEquals(webView.getLeft() + Math.round(5 * density), b.leftMargin);
        assertEquals(View.VISIBLE, frame("b").getVisibility());

        // c and d have no rect; a, b, c and d make four tiles, so e is refused with "too many
        // views", while reopening d is accepted because its id already exists.
        resolve("NativeViews", "open", new JSONObject().put("id", "c").put("url", TestMedia.url("missing.wav")));
        resolve("NativeViews", "open", new JSONObject().put("id", "d").put("url", wav));
        assertEquals("too many views", reject("NativeViews", "open", new JSONObject().put("id", "e").put("url", wav)));
        resolve("NativeViews", "open", new JSONObject().put("id", "d").put("url", wav).put("rect", rect(0, 0, 10, 10)));
        assertEquals("Missing id or url", reject("NativeViews", "open", new JSONObject().put("url", wav)));
        assertEquals("Missing id or url", reject("NativeViews", "open", new JSONObject().put("id", "f")));
        // A tile opened without a rect, like c, stays GONE.
        assertEquals(View.GONE, frame("c").getVisibility());

        resolve("NativeViews", "move", new JSONObject().put("id", "a").put("rect", rect(30, 40, 60, 30)));
        a = (FrameLayout.LayoutParams) frame("a").getLayoutParams();
        assertEquals(Math.round(60 * density), a.width);
        assertEquals(webView.getTop() + Math.round(40 * density), a.topMargin);

        ExoPlayer player = field(tiles().get("a"), "player");
        // A new tile starts muted, with audio tracks disabled and volume 0; sound with on true
        // enables audio and applies the given volume.
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertEquals(0f, player.getVolume(), 0f);
        resolve("NativeViews", "sound", new JSONObject().put("id", "a").put("on", true).put("volume", 0.4));
        assertFalse(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        assertEquals(0.4f, player.getVolume(), 0.001f);

        JSONObject st = state("a", "ready");
        assertEquals("ready", st.getString("state"));
        // The tone has no video, so its width is 0.
        assertEquals(0, st.getInt("width"));
        assertTrue(st.getBoolean("videoSupported"));
        assertTrue(st.getBoolean("audioSupported"));
        st = state("b", "ready");
        // The MPEG-TS tile reaches ready but reports its video as unsupported.
        assertFalse("Robolectric has no H.264 decoder", st.getBoolean("videoSupported"));
        st = state("c", "error");
        assertTrue(st.toString(), st.getString("error").startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        // An unknown id reports idle instead of rejecting.
        assertEquals("idle", resolve("NativeViews", "state", new JSONObject().put("id", "zz")).getString("state"));

        FrameLayout closed = frame("a");
        resolve("NativeViews", "close", new JSONObject().put("id", "a"));
        assertNull(closed.getParent());
        // Closing a detaches its frame, leaving b, c and d, so three children.
        assertEquals(3, layer.getChildCount());
        resolve("NativeViews", "closeAll", null);
        assertTrue(tiles().isEmpty());
        // closeAll empties the map and detaches the layer from the page.
        assertNull(layer.getParent());
    }

    @Test
    public void appPauseReleasesEveryTileAndTheLayer() throws Exception {
        resolve("NativeViews", "open", new JSONObject().put("id", "a").put("url", TestMedia.tone()).put("rect", rect(0, 0, 50, 50)));
        FrameLayout layer = field(bridge.getPlugin("NativeViews").getInstance(), "layer");
        ExoPlayer player = field(tiles().get("a"), "player");
        // Pausing the app must release every tile's player, empty the map and remove the layer;
        // the pump runs 200 ms so the pause is handled.
        app.pause();
        pump(200, () -> false);
        assertTrue(tiles().isEmpty());
        assertNull(layer.getParent());
        assertTrue(player.isReleased());
    }
}
