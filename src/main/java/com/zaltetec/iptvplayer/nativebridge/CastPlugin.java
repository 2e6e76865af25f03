/*
 * Connects the JS side to the Google Cast framework: it finds receivers, reports session and
 * playback state, and loads, controls and stops media on the connected device. The CastContext
 * arrives asynchronously from init(). Until it lands, status is "starting", or "unsupported" if it
 * fails. Session callbacks, cast-state changes and route additions or removals all go to
 * emitSession, which rebuilds the whole state snapshot each time. The watched client's status
 * callback and its one-second progress tick go to emitMedia. Work that touches the framework or
 * MediaRouter is posted to the UI thread, and that thread is also where the fields are read and
 * written.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Google Cast sender on Android: discovers devices, tracks the session
 * and drives media playback on the receiver, reporting session and media
 * state to JS through the "session" and "media" events.
 */
@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {

    /**
     * Stays null until the async context lands, so every path that uses it checks for null first
     * and falls back to rejecting or reporting "starting".
     */
    private CastContext cast;
    /**
     * The one client that currently holds the media callback and progress listener; watch() and
     * ended() are the only places that swap or clear it.
     */
    private RemoteMediaClient watched;
    private boolean unsupported; /* no Cast here (or SDK failed) → status unsupported */

    /**
     * Start, failure and resume events re-emit the snapshot, while end and failed resume both go
     * through ended() teardown. Ending, resuming and suspension emit nothing, so JS sees the next
     * state only when one of the other events arrives.
     */
    private final SessionManagerListener<CastSession> sessions =
        new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarting(CastSession s) { emitSession(); }
            // The client is attached before emitting, so media events from the new session follow
            // the session event.
            @Override public void onSessionStarted(CastSession s, String id) { watch(s); emitSession(); }
            @Override public void onSessionStartFailed(CastSession s, int error) { emitSession(); }
            @Override public void onSessionEnding(CastSession s) { }
            @Override public void onSessionEnded(CastSession s, int error) { ended(); }
            @Override public void onSessionResuming(CastSession s, String id) { }
            @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { watch(s); emitSession(); }
            @Override public void onSessionResumeFailed(CastSession s, int error) { ended(); }
            @Override public void onSessionSuspended(CastSession s, int reason) { }
        };

    /**
     * Every status change on the receiver becomes a full "media" snapshot rather than a diff.
     */
    private final RemoteMediaClient.Callback media = new RemoteMediaClient.Callback() {
        @Override public void onStatusUpdated() { emitMedia(); }
    };
    /* The position tick, one listener so it can be removed with the client. */
    private final RemoteMediaClient.ProgressListener progress = (p, d) -> emitMedia();

    /* ----- native discovery: the picker shows devices the OS found ----- */

    /* How long active scanning runs after discovery starts. */
    private static final long ACTIVE_SCAN_MS = 15_000;

    /* Discovery runs while the app is in the foreground (onResume),
     * starting with an active scan; pause stops it. */
    private boolean discovering;
    /**
     * A null context means init has not finished; init calls this itself once the context arrives,
     * covering a resume that came too early. The flag stops a second registration of the same
     * callback.
     */
    private void startDiscovery() {
        if (cast == null || discovering) return;
        MediaRouter.getInstance(getContext()).addCallback(cast.getMergedSelector(),
            discovery, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        discovering = true;
        // Posting on the WebView runs the downgrade on the main thread; stopDiscovery cancels it
        // if the app pauses within the 15 s.
        getBridge().getWebView().postDelayed(endActiveScan, ACTIVE_SCAN_MS);
    }

    /* Turn off active scanning but keep discovering. */
    private final Runnable endActiveScan = () -> {
        // A pause before the delay ran clears the flag, so a late run does nothing; otherwise the
        // same callback is registered again with only the discovery flag.
        if (!discovering || cast == null) return;
        MediaRouter.getInstance(getContext()).addCallback(cast.getMergedSelector(),
            this.discovery, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    };

    private void stopDiscovery() {
        if (!discovering) return;
        // Removing the pending downgrade first keeps it from re-adding the callback after it has
        // been removed.
        getBridge().getWebView().removeCallbacks(endActiveScan);
        MediaRouter.getInstance(getContext()).removeCallback(discovery);
        // Clearing the flag lets the next resume start a fresh active scan.
        discovering = false;
    }

    @Override protected void handleOnResume() {
        super.handleOnResume();
        // MediaRouter must be used from the main thread, so both lifecycle hooks post there.
        getActivity().runOnUiThread(this::startDiscovery);
    }

    @Override protected void handleOnPause() {
        super.handleOnPause();
        getActivity().runOnUiThread(this::stopDiscovery);
    }

    /**
     * Routes themselves are not tracked; sessionState re-reads the router's list each time, so any
     * change just re-emits it.
     */
    private final MediaRouter.Callback discovery = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) { emitSession(); }
        @Override public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo route) { emitSession(); }
    };

    /* The Cast context is initialised on its own executor; any failure
     * marks Cast as unsupported instead of crashing. */
    @Override public void load() {
        getActivity().runOnUiThread(this::init);
    }

    private void init() {
        // Makes repeated calls harmless once the context exists or has already failed.
        if (cast != null || unsupported) return;
        try {
            CastContext.getSharedInstance(getContext(), Executors.newSingleThreadExecutor())
                /* the context is delivered async: register the listeners
                 * when it lands, on the main thread. */
                .addOnSuccessListener(ContextCompat.getMainExecutor(getContext()), ctx -> {
                    cast = ctx;
                    cast.getSessionManager().addSessionManagerListener(sessions, CastSession.class);
                    // Cast-state changes, such as devices appearing or a connection forming,
                    // re-emit the same snapshot.
                    cast.addCastStateListener(state -> emitSession());
                    CastSession existing = cast.getSessionManager().getCurrentCastSession();
                    // A session that is already current when the context lands is watched here,
                    // without waiting for a session callback.
                    if (existing != null) watch(existing);
                    // Covers a handleOnResume that ran before the context existed and returned
                    // early.
                    startDiscovery();
                    emitSession();
                })
                .addOnFailureListener(ContextCompat.getMainExecutor(getContext()),
                    e -> unsupported = true);
        } catch (Throwable t) {
            /* No Google Cast on this device (or SDK init threw). Cast is
             * simply unavailable; local playback is untouched. */
            unsupported = true;
        }
    }

    private JSObject sessionState() {
        JSObject o = new JSObject();
        // Checked before the null context, so a failed init reads "unsupported" rather than
        // "starting" forever.
        if (unsupported) { o.put("state", "unsupported"); return o; }
        if (cast == null) { o.put("state", "starting"); return o; }
        int st  = cast.getCastState();
        /* state has to agree with the list: if devices are listed,
         * never report "no_devices". */
        JSArray devices = new JSArray();
        for (MediaRouter.RouteInfo r : MediaRouter.getInstance(getContext()).getRoutes()) {
            // The default route is the phone itself, and a disabled route cannot be selected.
            if (r.isDefault() || !r.isEnabled()) continue; /* skip THIS device + offline */
            if (r.matchesSelector(cast.getMergedSelector())) devices.put(r.getName());
        }
        // For example, if the framework says NO_DEVICES_AVAILABLE but one matching route is
        // listed, the state becomes "not_connected".
        if (st == CastState.NO_DEVICES_AVAILABLE && devices.length() > 0) st = CastState.NOT_CONNECTED;
        String state;
        // Any other state, CONNECTED included, falls through to "connected".
        if (st == CastState.NO_DEVICES_AVAILABLE) state = "no_devices";
        else if (st == CastState.NOT_CONNECTED) state = "not_connected";
        else if (st == CastState.CONNECTING) state = "connecting";
        else state = "connected";
        o.put("state", state);
        o.put("devices", devices);
        CastSession s = cast.getSessionManager().getCurrentCastSession();
        // The device name is added only while a session has a device attached; otherwise the key
        // is absent.
        if (s != null && s.getCastDevice() != null)
            o.put("device", s.getCastDevice().getFriendlyName());
        return o;
    }

    private void emitSession() {
        notifyListeners("session", sessionState());
    }

    private void watch(CastSession session) {
        RemoteMediaClient client = session.getRemoteMediaClient();
        // The identity check keeps the listeners from being registered twice when start and resume
        // events repeat for the same client.
        if (client == watched) return;
        // Listeners are detached from the old client before the new one takes its place, so a
        // stale client stops emitting.
        if (watched != null) { watched.unregisterCallback(media); watched.removeProgressListener(progress); }
        watched = client;
        if (client != null) {
            client.registerCallback(media);
            // A 1000 ms interval gives JS a position update about once a second while media plays.
            client.addProgressListener(progress, 1000);
        }
    }

    private void ended() {
        if (watched != null) { watched.unregisterCallback(media); watched.removeProgressListener(progress); }
        watched = null;
        // Stops exposing the transcoded stream on the LAN, since no receiver is left to fetch it.
        if (NativeLoopbackServer.current != null) NativeLoopbackServer.current.closeLan();
        /* the session is gone: release the keep-awake service too. */
        CastKeepAwakeService.stop(getContext());
        emitSession();
    }

    private void emitMedia() {
        RemoteMediaClient c = watched;
        JSObject o = new JSObject();
        // With no client, an empty object tells JS that there is no remote media.
        if (c == null) { notifyListeners("media", o); return; }
        MediaStatus st = c.getMediaStatus();
        // A missing status maps to PLAYER_STATE_UNKNOWN and so to "unknown".
        int ps = st != null ? st.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
        String ending = null;
        String player;
        if (ps == MediaStatus.PLAYER_STATE_PLAYING) player = "playing";
        else if (ps == MediaStatus.PLAYER_STATE_PAUSED) player = "paused";
        else if (ps == MediaStatus.PLAYER_STATE_BUFFERING
              || ps == MediaStatus.PLAYER_STATE_LOADING) player = "buffering";
        else if (ps == MediaStatus.PLAYER_STATE_IDLE) {
            player = "idle";
            /* IDLE is ambiguous; the receiver's idleReason tells why the
             * player went idle. */
            if (st != null) {
                int r = st.getIdleReason();
                // Only an IDLE state with a status present yields idleReason; any unlisted reason
                // code becomes "none".
                ending = r == MediaStatus.IDLE_REASON_FINISHED ? "finished"
                       : r == MediaStatus.IDLE_REASON_CANCELED ? "canceled"
                       : r == MediaStatus.IDLE_REASON_INTERRUPTED ? "interrupted"
                       : r == MediaStatus.IDLE_REASON_ERROR ? "error"
                       : "none";
            }
        } else player = "unknown";
        o.put("playerState", player);
        if (ending != null) o.put("idleReason", ending);
        // Both values are in milliseconds, taken from the client's estimate rather than the last
        // status.
        o.put("positionMs", c.getApproximateStreamPosition());
        o.put("durationMs", c.getStreamDuration());
        notifyListeners("media", o);
    }

    private void withClient(PluginCall call, Consumer<RemoteMediaClient> f) {
        getActivity().runOnUiThread(() -> {
            CastSession s = cast != null ? cast.getSessionManager().getCurrentCastSession() : null;
            RemoteMediaClient c = s != null ? s.getRemoteMediaClient() : null;
            if (c != null) f.accept(c);
            // The call resolves whether or not a client exists, and it does not wait for the
            // receiver to answer the command.
            call.resolve();
        });
    }

    /* ----- methods ----- */

    @PluginMethod public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> call.resolve(sessionState()));
    }

    @PluginMethod public void showPicker(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Before init finishes, the rejection says "not ready", or "unsupported" after a
            // failure.
            if (cast == null) { call.reject(unsupported ? "unsupported" : "not ready"); return; }
            CastSession attached = cast.getSessionManager().getCurrentCastSession();
            // With a live session the controller dialog is shown so the user can stop or adjust
            // it; otherwise the chooser is limited to Cast-capable routes.
            if (attached != null) {
                /* Already connected: show the controller for the session. */
                new MediaRouteControllerDialog(getActivity()).show();
            } else {
                MediaRouteChooserDialog d = new MediaRouteChooserDialog(getActivity());
                d.setRouteSelector(cast.getMergedSelector());
                d.show();
            }
            call.resolve();
        });
    }

    @PluginMethod public void load(PluginCall call) {
        String url = call.getString("url");
        // A URL is the only required argument; every other option has a default.
        if (url == null) { call.reject("no url"); return; }
        /* With remux, the receiver is pointed at this device's LAN server,
         * which transcodes the source URL to MP4. */
        boolean remux = Boolean.TRUE.equals(call.getBoolean("remux", false));
        String mimeType = call.getString("contentType", "video/mp4");
        // Fractional milliseconds are truncated toward zero, so 1234.9 becomes 1234.
        long pos = (long) call.getDouble("positionMs", 0d).doubleValue();
        if (remux) {
            String[] lan = NativeLoopbackServer.current != null
                ? NativeLoopbackServer.current.openLan() : null;
            // The code treats the array as host, port and key; null means the LAN server cannot be
            // offered.
            if (lan == null) { call.reject("no network address to offer the stream on"); return; }
            Uri.Builder b = new Uri.Builder().scheme("http").encodedAuthority(lan[0] + ":" + lan[1])
                .path("/native/transcode")
                .appendQueryParameter("url", url)
                .appendQueryParameter("k", lan[2]);
            // The server takes seconds, so 90500 ms becomes t=90.5, and the receiver then starts
            // at 0.
            if (pos > 0) b.appendQueryParameter("t", String.valueOf(pos / 1000.0));
            Integer audio = call.getInt("audio");
            // Only a positive audio index is passed on; zero or absent leaves the server's
            // default.
            if (audio != null && audio > 0) b.appendQueryParameter("audio", String.valueOf(audio));
            url = b.build().toString();
            mimeType = "video/mp4";
            pos = 0; /* the seek already happened in the source */
        }
        final String finalUrl = url;
        final String finalMime = mimeType;
        final long startPos = pos;
        getActivity().runOnUiThread(() -> {
            // The session is read again on the UI thread, because it may have changed since the
            // call arrived.
            CastSession session = cast != null ? cast.getSessionManager().getCurrentCastSession() : null;
            RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
            if (client == null) { call.reject("not connected"); return; }
            // Attaching here makes media events flow from this client even if no session callback
            // has fired for it yet.
            watch(session);
            // The keep-awake service is started only for remux, where this device serves the
            // stream, and it carries the receiver's name when known.
            if (remux) CastKeepAwakeService.start(getContext(),
                session.getCastDevice() != null
                    ? session.getCastDevice().getFriendlyName() : null);
            boolean isLive = Boolean.TRUE.equals(call.getBoolean("live", false));
            // Live content is sent as generic metadata with the LIVE stream type; everything else
            // is a movie with the BUFFERED type.
            MediaMetadata md = new MediaMetadata(
                isLive ? MediaMetadata.MEDIA_TYPE_GENERIC : MediaMetadata.MEDIA_TYPE_MOVIE);
            md.putString(MediaMetadata.KEY_TITLE, call.getString("title", ""));
            String subtitle = call.getString("subtitle");
            if (subtitle != null) md.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            String image = call.getString("image");
            /* only attach an http(s) URL */
            if (image != null && image.startsWith("http"))
                md.addImage(new WebImage(Uri.parse(image)));
            MediaInfo info = new MediaInfo.Builder(finalUrl)
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(finalMime)
                .setMetadata(md)
                .build();
            client.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true)
                .setCurrentTime(startPos)
                .build()).setResultCallback(result -> {
                // A failed load reports the receiver's status code in the rejection text.
                if (result.getStatus().isSuccess()) call.resolve();
                else call.reject("the device could not load it (" + result.getStatus().getStatusCode() + ")");
            });
        });
    }

    @PluginMethod public void play(PluginCall call) {
        withClient(call, RemoteMediaClient::play);
    }

    @PluginMethod public void pause(PluginCall call) {
        withClient(call, RemoteMediaClient::pause);
    }

    @PluginMethod public void seek(PluginCall call) {
        long ms = (long) call.getDouble("ms", 0d).doubleValue();
        // The position is captured before posting; like load, fractional milliseconds are
        // truncated.
        withClient(call, c -> c.seek(new MediaSeekOptions.Builder().setPosition(ms).build()));
    }

    @PluginMethod public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Passing true also stops the receiver app. Teardown then runs here directly, without
            // waiting for the session-ended callback.
            if (cast != null) cast.getSessionManager().endCurrentSession(true);
            if (NativeLoopbackServer.current != null) NativeLoopbackServer.current.closeLan();
            /* release the keep-awake service here as well. */
            CastKeepAwakeService.stop(getContext());
            call.resolve();
        });
    }
}
