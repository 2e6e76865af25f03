/*
 * Stand-in for Google Play services' Cast sessions, which these machines lack: the SessionManager
 * of the shared CastContext. Selecting the device's route starts a session (the listeners hear
 * starting, then started once the device has answered); endCurrentSession, or the route being
 * unselected, ends it (ending, ended) and disconnects the device's receiver.
 */
package com.zaltetec.iptvplayer.host.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SessionManager.class)
public class ShadowSessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private ShadowCastContext cast;
    private CastSession starting;
    private CastSession current;

    void init(Context context, ShadowCastContext cast) {
        this.context = context;
        this.cast = cast;
    }

    boolean isConnecting() {
        return starting != null;
    }

    boolean hasSession() {
        return current != null;
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
        return current;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        end();
        // The device's route is no longer the selected one.
        MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
    }

    /** The device's route was selected: a session with the device starts. */
    void start(String deviceName) {
        if (current != null || starting != null) return;
        CastSession session = Shadow.newInstanceOf(CastSession.class);
        CastDevice device = Shadow.newInstanceOf(CastDevice.class);
        ((ShadowCastDevice) Shadow.extract(device)).friendlyName = deviceName;
        ((ShadowCastSession) Shadow.extract(session)).device = device;
        starting = session;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
        cast.stateChanged();
        // The device answers the connection after the sender has asked for it.
        main.post(() -> {
            if (starting != session) return;
            starting = null;
            current = session;
            String id = UUID.randomUUID().toString();
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, id);
            cast.stateChanged();
        });
    }

    /** Ends the session being started or held, if any. */
    void end() {
        CastSession session = current != null ? current : starting;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
        starting = null;
        current = null;
        ShadowRemoteMediaClient receiver = Shadow.extract(session.getRemoteMediaClient());
        receiver.disconnect();
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
        cast.stateChanged();
    }
}
