/*
 * Stand-in for a Cast device on the network, which these machines lack: its name, as the device
 * that the session was started with (LivingRoomTv) gives it.
 */
package com.zaltetec.iptvplayer.host.cast;

import com.google.android.gms.cast.CastDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastDevice.class)
public class ShadowCastDevice {
    String friendlyName;

    @Implementation
    protected String getFriendlyName() {
        return friendlyName;
    }
}
