package com.zaltetec.iptvplayer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.zaltetec.iptvplayer.nativebridge.CastPlugin;
import com.zaltetec.iptvplayer.nativebridge.NativeLoopbackServer;
import com.zaltetec.iptvplayer.nativebridge.NativePlayerPlugin;
import com.zaltetec.iptvplayer.nativebridge.NativeViewsPlugin;
import com.zaltetec.iptvplayer.nativebridge.StoreReviewPlugin;

/** The app: Capacitor's WebView with the native plug-ins and the loopback stream server. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(NativeViewsPlugin.class);
        registerPlugin(CastPlugin.class);
        registerPlugin(StoreReviewPlugin.class);
        NativeLoopbackServer.start(this);
        super.onCreate(savedInstanceState);
    }
}
