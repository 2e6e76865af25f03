/*
 * Stand-in for a Cast receiver's media status, which these machines have no device to send: the
 * player state and idle reason that the receiver (ShadowRemoteMediaClient) reports.
 */
package com.zaltetec.iptvplayer.host.cast;

import com.google.android.gms.cast.MediaStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStatus.class)
public class ShadowMediaStatus {
    int playerState = MediaStatus.PLAYER_STATE_IDLE;
    int idleReason = MediaStatus.IDLE_REASON_NONE;

    @Implementation
    protected int getPlayerState() {
        return playerState;
    }

    @Implementation
    protected int getIdleReason() {
        return idleReason;
    }
}
