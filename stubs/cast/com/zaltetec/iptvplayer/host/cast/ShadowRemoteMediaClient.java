/*
 * Stand-in for the Cast device's receiver, which these machines lack, behind the real
 * RemoteMediaClient's members. A load opens the media URL over HTTP and reads its body, as a
 * receiver's player does: the load succeeds once the first bytes have arrived, or fails with
 * MEDIA_ERROR when the URL does not answer 2xx. The status goes to buffering, then playing, the
 * position following the clock from the load's start time; play, pause and seek change them.
 * Every change calls the registered callbacks; progress listeners hear the position while playing.
 */
package com.zaltetec.iptvplayer.host.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<RemoteMediaClient.ProgressListener, Runnable> progressTicks = new ConcurrentHashMap<>();
    private MediaStatus status;
    private MediaInfo media;
    /** The position at clockMs (SystemClock.elapsedRealtime), from which it runs while playing. */
    private long positionMs;
    private long clockMs;
    /** The thread reading the loaded media, and its connection; a new load or the session's end stops it. */
    private volatile Thread reader;
    private volatile HttpURLConnection connection;

    /** What the receiver was last sent and read: the URL and the first bytes of its body. */
    public volatile String fetchedUrl;
    public volatile byte[] fetchedHead;

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        media = request.getMediaInfo();
        if (status == null) status = Shadow.newInstanceOf(MediaStatus.class);
        boolean autoplay = !Boolean.FALSE.equals(request.getAutoplay());
        ReceiverResult result = new ReceiverResult();
        update(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, request.getCurrentTime());
        String url = media.getContentId();
        Thread t = new Thread(() -> read(url, autoplay, result), "cast-receiver");
        t.setDaemon(true);
        stopReading();
        reader = t;
        t.start();
        return result;
    }

    /** Runs on the reader's thread: opens the URL, answers the load, then reads the body to its end. */
    private void read(String url, boolean autoplay, ReceiverResult result) {
        Thread self = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[16384];
                int n = in.read(buffer);
                if (n < 0) throw new IOException("empty body");
                fetchedUrl = url;
                fetchedHead = Arrays.copyOf(buffer, n);
                main.post(() -> {
                    if (reader != self) return;
                    update(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                            MediaStatus.IDLE_REASON_NONE, positionMs);
                    result.set(new Status(CastStatusCodes.SUCCESS));
                });
                while (reader == self && in.read(buffer) >= 0) { }
            }
        } catch (IOException e) {
            main.post(() -> {
                if (reader != self || result.isSet()) return;
                update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, positionMs);
                result.set(new Status(CastStatusCodes.MEDIA_ERROR, e.getMessage()));
            });
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        return command(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        return command(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
        return command(status != null ? status.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE, options.getPosition());
    }

    /** A command on the loaded media; without media the receiver refuses it. */
    private PendingResult<RemoteMediaClient.MediaChannelResult> command(int playerState, long position) {
        ReceiverResult result = new ReceiverResult();
        if (media == null) {
            result.set(new Status(CastStatusCodes.INVALID_REQUEST));
        } else {
            update(playerState, MediaStatus.IDLE_REASON_NONE, position);
            result.set(new Status(CastStatusCodes.SUCCESS));
        }
        return result;
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
        return status;
    }

    @Implementation
    protected long getApproximateStreamPosition() {
        if (status == null) return 0;
        return status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                ? positionMs + SystemClock.elapsedRealtime() - clockMs : positionMs;
    }

    @Implementation
    protected long getStreamDuration() {
        return media != null ? media.getStreamDuration() : 0;
    }

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                main.postDelayed(this, periodMs);
            }
        };
        progressTicks.put(listener, tick);
        main.postDelayed(tick, periodMs);
        return true;
    }

    @Implementation
    protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
        Runnable tick = progressTicks.remove(listener);
        if (tick != null) main.removeCallbacks(tick);
    }

    /** The session has ended: the receiver stops reading and its progress ticks stop. */
    void disconnect() {
        stopReading();
        for (Runnable tick : progressTicks.values()) main.removeCallbacks(tick);
        progressTicks.clear();
    }

    private void stopReading() {
        reader = null;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    private void update(int playerState, int idleReason, long position) {
        ShadowMediaStatus s = Shadow.extract(status);
        s.playerState = playerState;
        s.idleReason = idleReason;
        positionMs = position;
        clockMs = SystemClock.elapsedRealtime();
        for (RemoteMediaClient.Callback cb : callbacks) cb.onStatusUpdated();
    }
}
