package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.Socket;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startRegistersThePluginsAndTheLoopbackServerListens() throws Exception {
        for (String id : new String[] {"NativePlayer", "NativeViews", "Cast", "StoreReview"}) {
            assertNotNull(id + " is not registered", bridge.getPlugin(id));
        }
        assertEquals("idle", resolve("NativePlayer", "getState", null).getString("state"));
        assertNotNull(NativeLoopbackServer.current);
        new Socket("127.0.0.1", NativeLoopbackServer.PORT).close();
    }
}
