/*
 * Checks that starting the activity registers the NativePlayer, NativeViews, Cast and StoreReview
 * plugins and gives the page a JavaScript interface named nativeLoopback, whose url() and k()
 * return the loopback server's base and token.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startRegistersThePluginsAndHandsThePageTheLoopbackServer() throws Exception {
        for (String id : new String[] {"NativePlayer", "NativeViews", "Cast", "StoreReview"}) {
            assertNotNull(id + " is not registered", bridge.getPlugin(id));
        }
        assertEquals("idle", resolve("NativePlayer", "getState", null).getString("state"));

        // The page's window.nativeLoopback.url() and .k()
        NativeLoopbackServer.PageInterface page =
                (NativeLoopbackServer.PageInterface) shadowOf(webView).getJavascriptInterface("nativeLoopback");
        String tone = TestMedia.tone();
        // url() is joined straight to "proxy", so it must already end where the endpoint name
        // begins; the tone's URL is encoded so it stays one query parameter.
        HttpURLConnection c = (HttpURLConnection) new URL(page.url() + "proxy?url=" + Uri.encode(tone) + "&k=" + page.k())
                .openConnection();
        assertEquals(200, c.getResponseCode());
        // The proxied body must match the direct fetch in length, so the proxy passes the whole
        // file through.
        assertEquals(new URL(tone).openConnection().getContentLengthLong(), c.getContentLengthLong());
        c.disconnect();
    }
}
