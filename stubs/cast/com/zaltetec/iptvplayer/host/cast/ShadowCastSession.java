/*
 * Stand-in for Google Play services' Cast, which these machines lack: a session with the Cast
 * device, holding the device and the media client of its receiver (ShadowRemoteMediaClient).
 */
package com.zaltetec.iptvplayer.host.cast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CastSession.class)
public class ShadowCastSession {
    CastDevice device;
    private final RemoteMediaClient client = Shadow.newInstanceOf(RemoteMediaClient.class);

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    @Implementation
    protected CastDevice getCastDevice() {
        return device;
    }
}
