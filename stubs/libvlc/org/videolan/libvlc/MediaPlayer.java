/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all 3.6). It keeps what it is told
 * (media, time, volume, rate, scale, chosen track ids, attached layout) and reports it back; play()
 * sends the Buffering (100) and Playing events that a player sends once it plays. It decodes
 * nothing, so it has no tracks.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final LibVLC libVLC;
    Media media;
    VLCVideoLayout layout;
    EventListener listener;
    ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    int state = IMedia.State.NothingSpecial;
    long time;
    int volume = 100;
    float rate = 1f;
    int audioTrack = -1;
    int spuTrack = -1;
    boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() { layout = null; }
    public void setVideoScale(ScaleType type) { scale = type; }
    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
        time = 0;
    }

    public IMedia getMedia() { return media; }

    public void play() {
        if (media == null) return;
        state = IMedia.State.Playing;
        // Both events reach the listener synchronously, before play() returns, unlike libVLC,
        // which sends its events later and asynchronously.
        send(new Event(Event.Buffering, 100f));
        send(new Event(Event.Playing, 0f));
    }

    public void pause() {
        if (state != IMedia.State.Playing) return;
        state = IMedia.State.Paused;
        send(new Event(Event.Paused, 0f));
    }

    public void stop() {
        state = IMedia.State.Stopped;
        time = 0;
        send(new Event(Event.Stopped, 0f));
    }

    public void release() {
        listener = null;
        media = null;
        released = true;
    }

    private void send(Event e) {
        if (listener != null) listener.onEvent(e);
    }

    public long setTime(long time) {
        this.time = time;
        return time;
    }

    public long getTime() { return time; }
    /**
     * Always -1, whatever the media, unlike libVLC, which gives the media's length in milliseconds
     * once it is known.
     */
    public long getLength() { return -1; }
    public int getPlayerState() { return state; }
    public boolean isPlaying() { return state == IMedia.State.Playing; }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void setRate(float rate) { this.rate = rate; }

    public TrackDescription[] getAudioTracks() { return null; }
    public TrackDescription[] getSpuTracks() { return null; }
    public int getAudioTrack() { return audioTrack; }
    public int getSpuTrack() { return spuTrack; }

    public boolean setAudioTrack(int index) {
        // Takes any id and answers true, since there are no tracks to check it against, unlike
        // libVLC, which answers false for a track it cannot select.
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }
}
