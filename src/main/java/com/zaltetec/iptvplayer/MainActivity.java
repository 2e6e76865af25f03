package com.zaltetec.iptvplayer;

import android.os.Bundle;
import android.webkit.WebView;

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

    /** Hands the page the loopback server's address and k, before the bridge loads the page. */
    @Override
    protected void load() {
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        webView.addJavascriptInterface(new NativeLoopbackServer.PageInterface(), "nativeLoopback");
        super.load();
    }
}
