package com.zaltetec.iptvplayer.nativebridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's HTTP server on 127.0.0.1:58231 behind NativeStreamHandler's /native/proxy,
 * /native/transcode and /native/transcode-info. Every request carries the token {@link #TOKEN}
 * as its k parameter. Its LAN side ({@link #openLan()}) serves /native/transcode to the Cast
 * receiver under a token of its own.
 */
public final class NativeLoopbackServer {

    private static final String TAG = "NativeLoopback";
    /** The loopback port, also in the URLs that NativeStreamHandler.ffmpegInputUrl builds. */
    static final int PORT = 58231;
    /** The k value of every loopback URL; new for each start of the app. */
    static final String TOKEN = newToken();

    /** The running server; null before one runs. */
    static volatile NativeLoopbackServer current;

    private final NativeStreamHandler handler;
    private final Context context;
    private ServerSocket lan;
    private Thread lanThread;
    private String[] lanInfo;

    /**
     * What the page needs to build its loopback URLs, as a JavaScript interface on the WebView:
     * {@code url()} is the server's base address (null when it does not run), {@code k()} its token.
     */
    public static final class PageInterface {
        @JavascriptInterface
        public String url() {
            return current != null ? "http://127.0.0.1:" + PORT + "/native/" : null;
        }

        @JavascriptInterface
        public String k() {
            return TOKEN;
        }
    }

    private NativeLoopbackServer(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new NativeStreamHandler(context);
    }

    /** Starts the server unless one runs already. */
    public static synchronized void start(Context context) {
        if (current != null) return;
        NativeLoopbackServer server = new NativeLoopbackServer(context);
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            server.accept(socket, TOKEN, false);
        } catch (IOException e) {
            Log.e(TAG, "loopback server failed to start: " + e);
            return;
        }
        current = server;
    }

    /**
     * Opens the LAN side on this device's address on its active network, and returns
     * {host, port, k}; null when there is no such address. The same triple while open.
     */
    synchronized String[] openLan() {
        if (lanInfo != null) return lanInfo;
        InetAddress address = activeNetworkAddress();
        if (address == null) return null;
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(address, 0));
            String token = newToken();
            lanThread = accept(socket, token, true);
            lan = socket;
            lanInfo = new String[] {address.getHostAddress(), String.valueOf(socket.getLocalPort()), token};
            return lanInfo;
        } catch (IOException e) {
            Log.e(TAG, "LAN side failed to open: " + e);
            return null;
        }
    }

    /** Closes the LAN side and ends the transcode sessions it served. */
    synchronized void closeLan() {
        if (lan != null) {
            try {
                lan.close();
                // A thread blocked in accept() keeps the port open until it has left.
                lanThread.join(2000);
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lan = null;
            lanInfo = null;
        }
        NativeStreamHandler.evictAll();
    }

    private InetAddress activeNetworkAddress() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        LinkProperties props = network != null ? cm.getLinkProperties(network) : null;
        if (props == null) return null;
        InetAddress found = null;
        for (LinkAddress la : props.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            // An IPv4 address is preferred: receivers reach it most reliably.
            if (a instanceof Inet4Address) return a;
            if (found == null) found = a;
        }
        return found;
    }

    private Thread accept(ServerSocket socket, String token, boolean lanSide) {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    // A transcode read blocks while ffmpeg works: each request has its own thread.
                    Thread worker = new Thread(() -> serve(client, token, lanSide), "loopback-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    if (!socket.isClosed()) Log.w(TAG, "accept failed: " + e);
                }
            }
        }, lanSide ? "loopback-lan" : "loopback-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serve(Socket client, String token, boolean lanSide) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            Uri uri = Uri.parse("http://127.0.0.1" + (parts.length > 1 ? parts[1] : "/"));
            String path = uri.getPath();
            if (!token.equals(uri.getQueryParameter("k"))) {
                status(out, 403, "Forbidden");
            } else if ("/native/transcode".equals(path)) {
                handler.transcode(uri, headers, out);
            } else if (lanSide) {
                status(out, 404, "Not Found");
            } else if ("/native/proxy".equals(path)) {
                handler.proxy(uri, headers, out);
            } else if ("/native/transcode-info".equals(path)) {
                handler.transcodeInfo(uri, out);
            } else {
                status(out, 404, "Not Found");
            }
        } catch (IOException e) {
            // The client went away mid-response.
        } catch (RuntimeException e) {
            Log.e(TAG, "request failed: " + e);
        }
    }

    private static void status(OutputStream out, int code, String reason) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One CRLF- or LF-ended line; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') return line.toString("ISO-8859-1").replaceFirst("\r$", "");
            line.write(b);
        }
        return line.size() > 0 ? line.toString("ISO-8859-1") : null;
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
