/*
 * Stand-in for Google Play services' Cast, which these machines lack: the shared CastContext of
 * the real cast-framework classes. It reads the app's CastOptionsProvider from the manifest, as
 * the real one does, and its receiver id gives the route selector. One Cast device (LivingRoomTv)
 * is published to the real androidx MediaRouter; its sessions are ShadowSessionManager's.
 */
package com.zaltetec.iptvplayer.host.cast;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CastContext.class)
public class ShadowCastContext {
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    /** The shared context, one for each application (a test's app is a new one). */
    private static CastContext shared;
    private static Context sharedFor;

    private Context context;
    private MediaRouteSelector selector;
    private SessionManager sessions;
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private int lastState;

    @Implementation
    protected static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        Context app = context.getApplicationContext();
        // One shared context is kept for each application context, so each new application gets a
        // new one, while Play services keeps a single CastContext for the whole process.
        if (sharedFor != app) {
            try {
                CastContext cast = Shadow.newInstanceOf(CastContext.class);
                ((ShadowCastContext) Shadow.extract(cast)).init(app);
                shared = cast;
                sharedFor = app;
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                return Tasks.forException(new IllegalStateException("no Cast options in the manifest", e));
            }
        }
        return Tasks.forResult(shared);
    }

    private void init(Context app) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        context = app;
        String provider = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(OPTIONS_PROVIDER);
        OptionsProvider options = (OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
        String category = CastMediaControlIntent.categoryForCast(options.getCastOptions(app).getReceiverApplicationId());
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        sessions = Shadow.newInstanceOf(SessionManager.class);
        ShadowSessionManager manager = Shadow.extract(sessions);
        manager.init(app, this);
        MediaRouter.getInstance(app).addProvider(new LivingRoomTv(app, category, manager));
        lastState = getCastState();
    }

    @Implementation
    protected int getCastState() {
        ShadowSessionManager manager = Shadow.extract(sessions);
        if (manager.isConnecting()) return CastState.CONNECTING;
        if (manager.hasSession()) return CastState.CONNECTED;
        for (MediaRouter.RouteInfo r : MediaRouter.getInstance(context).getRoutes()) {
            if (!r.isDefault() && r.isEnabled() && r.matchesSelector(selector)) return CastState.NOT_CONNECTED;
        }
        return CastState.NO_DEVICES_AVAILABLE;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return selector;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessions;
    }

    /** Tells the state listeners when the Cast state has changed. */
    void stateChanged() {
        int state = getCastState();
        if (state == lastState) return;
        lastState = state;
        for (CastStateListener l : stateListeners) l.onCastStateChanged(state);
    }
}
