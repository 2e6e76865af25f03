/*
 * Stand-in for a Cast device on the network, which these machines lack: one TV, "Living Room TV",
 * published to the real androidx MediaRouter as a remote route that the Cast selector matches,
 * once it has answered a discovery for that selector's category. Selecting the route (MediaRouter's
 * selectRoute, or a tap on it in the chooser dialog) starts a Cast session; unselecting it ends it.
 */
package com.zaltetec.iptvplayer.host.cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

public final class LivingRoomTv extends MediaRouteProvider {
    public static final String NAME = "Living Room TV";

    /** How long the device takes to answer a discovery. */
    private static final long ANSWER_MS = 500;

    private final String category;
    private final ShadowSessionManager sessions;
    private boolean answering;

    LivingRoomTv(Context context, String category, ShadowSessionManager sessions) {
        super(context);
        this.category = category;
        this.sessions = sessions;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // The device answers a discovery for its category after a network round trip; once found,
        // it stays listed.
        if (answering || request == null || !request.getSelector().hasControlCategory(category)) return;
        answering = true;
        getHandler().postDelayed(this::answer, ANSWER_MS);
    }

    private void answer() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("living-room-tv", NAME)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .build())
                .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSelect() {
                sessions.start(NAME);
            }

            @Override
            public void onUnselect(int reason) {
                sessions.end();
            }
        };
    }
}
