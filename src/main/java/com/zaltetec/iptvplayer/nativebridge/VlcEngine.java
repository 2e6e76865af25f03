/*
 * Plays a URL through libVLC into a video layout added to the caller's FrameLayout, and reports
 * progress both by pushing events to a Listener and by filling a JSObject on request. The
 * constructor builds the library, player and layout, and registers an event callback that updates
 * the ended, error and buffering fields that fillState later reads. load opens each new URL,
 * resets those fields and starts playback; the other controls act on whatever media it last set.
 * Track indices given to callers count only entries with non-negative ids, and both selection and
 * reporting use that same filter, so the indices agree. release tears down player, library and
 * layout together.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Motor de reproducción basado en libVLC: pinta en un VLCVideoLayout dentro del
 * contenedor recibido, expone los controles básicos y vuelca su estado en un JSObject.
 */
final class VlcEngine {

    /**
     * Fed only from the player's event callback: onState receives "buffering", "ready" or "ended",
     * and onError receives a code and a message.
     */
    interface Listener {
        void onState(String state);
        void onError(String code, String message);
    }

    /**
     * Sent as the HTTP User-Agent option on every media opened by load.
     */
    private static final String USER_AGENT = "Ondaly/0.1";

    private final LibVLC lib;
    private final MediaPlayer mp;
    private final Listener listener;
    private final VLCVideoLayout layout;

    /**
     * Set by EndReached and cleared only by load, so fillState keeps reporting "ended" whatever
     * the raw player state becomes.
     */
    private boolean ended;
    private boolean live;
    private boolean playWhenReady;
    /**
     * Non-null from an EncounteredError until the next load; while set, fillState reports "idle"
     * and adds an "error" key.
     */
    private String lastError;
    /**
     * Starts at 100, so a fresh engine is not read as buffering; load drops it to 0 until libVLC
     * reports 100 again.
     */
    private float bufferingPercent = 100f;

    VlcEngine(Context ctx, FrameLayout parent, Listener listener) {
        this.listener = listener;
        // These options belong to the LibVLC instance, so every media loaded through this engine
        // shares them.
        ArrayList<String> opts = new ArrayList<>(Arrays.asList(
            "--network-caching=1500",   // buffer de red previo a pintar (ms)
            "--http-reconnect",         // reconexión si cae el stream HTTP
            "--deinterlace=-1",         // desentrelazado automático
            "--audio-time-stretch"      // estiramiento de tiempo al cambiar velocidad (pitch intacto)
        ));
        lib = new LibVLC(ctx, opts);
        mp = new MediaPlayer(lib);
        layout = new VLCVideoLayout(ctx);
        // Fills the parent container; release removes it again.
        parent.addView(layout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No display manager is passed, subtitles are enabled so libVLC draws them itself, and a
        // SurfaceView is used rather than a TextureView.
        mp.attachViews(layout, null, true, false);
        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

        mp.setEventListener(ev -> {
            switch (ev.type) {
                case MediaPlayer.Event.Buffering:
                    // Example: a Buffering event carrying 42.5 reports "buffering", and one
                    // carrying 100 reports "ready".
                    bufferingPercent = ev.getBuffering();
                    listener.onState(bufferingPercent < 100f ? "buffering" : "ready");
                    break;
                case MediaPlayer.Event.Playing:
                    listener.onState("ready");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    // libVLC gives no detail with this event, so the stored text is fixed;
                    // fillState also exposes it under "error".
                    lastError = "ERROR_CODE_VLC: the stream could not be played";
                    listener.onError("ERROR_CODE_VLC", "the stream could not be played");
                    break;
                case MediaPlayer.Event.EndReached:
                    ended = true;
                    listener.onState("ended");
                    break;
                default:
                    break;
            }
        });
    }

    void load(String url, long startPositionMs, boolean live) {
        Media m = new Media(lib, Uri.parse(url));
        m.setHWDecoderEnabled(true, false); // decodificación por HW, sin forzarla
        m.addOption(":http-user-agent=" + USER_AGENT);
        // Live streams get no start offset. For on-demand media, 90500 ms becomes :start-time=90.5
        // seconds, and 0 or a negative value starts from the beginning.
        if (!live && startPositionMs > 0L) {
            m.addOption(":start-time=" + (startPositionMs / 1000.0));
        }
        mp.setMedia(m);
        // The player keeps its own reference after setMedia, so the local one is released at once.
        m.release();
        this.live = live;
        this.ended = false;
        this.lastError = null;
        // Reset on every load: at 0, fillState stays at "buffering" until libVLC reports full
        // buffering.
        this.bufferingPercent = 0f;
        this.playWhenReady = true;
        mp.play();
    }

    void play() { playWhenReady = true; mp.play(); }
    void pause() { playWhenReady = false; mp.pause(); }
    /**
     * Negative positions clamp to 0; positions past the end go to libVLC unchanged.
     */
    void seek(long positionMs) {
        mp.setTime(positionMs < 0 ? 0 : positionMs);
    }
    void setVolume(float volume) {
        // Clamps to 0–1, then maps onto libVLC's 0–100 scale: 0.456 becomes 46, and 1.7 becomes
        // 100.
        int vol = Math.round(Math.max(0f, Math.min(1f, volume)) * 100f);
        mp.setVolume(vol);
    }
    void setSpeed(float speed) {
        // Rates outside 0.25–3 are clamped; for example, 4 plays at 3.
        mp.setRate(Math.max(0.25f, Math.min(3f, speed)));
    }
    void setFit(String fit) {
        MediaPlayer.ScaleType st;
        // An unknown or null fit falls back to best fit, the same scale the constructor sets.
        if ("cover".equals(fit)) st = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN;
        else if ("fill".equals(fit)) st = MediaPlayer.ScaleType.SURFACE_FILL;
        else st = MediaPlayer.ScaleType.SURFACE_BEST_FIT;
        mp.setVideoScale(st);
    }

    void selectAudio(int index) {
        MediaPlayer.TrackDescription[] tracks = real(mp.getAudioTracks());
        // An out-of-range index is ignored and leaves the current track in place.
        if (index >= 0 && index < tracks.length) mp.setAudioTrack(tracks[index].id);
    }

    void selectText(int index) {
        // Any negative index turns subtitles off, using libVLC's disable id of -1.
        if (index < 0) { mp.setSpuTrack(-1); return; }
        MediaPlayer.TrackDescription[] tracks = real(mp.getSpuTracks());
        if (index < tracks.length) mp.setSpuTrack(tracks[index].id);
    }

    /** Quita las entradas con id<0 (como la de desactivar) para que los índices cuenten
     *  solo pistas reales; "off" se expresa con setSpuTrack(-1). */
    private static MediaPlayer.TrackDescription[] real(MediaPlayer.TrackDescription[] in) {
        // A null list becomes an empty array, so callers need only a bounds check.
        if (in == null) return new MediaPlayer.TrackDescription[0];
        ArrayList<MediaPlayer.TrackDescription> out = new ArrayList<>();
        for (MediaPlayer.TrackDescription d : in) {
            if (d.id >= 0) out.add(d);
        }
        return out.toArray(new MediaPlayer.TrackDescription[0]);
    }

    /** Track de libVLC por id dentro del media (idioma/codec/canales); null si no se ubica. */
    private static IMedia.Track trackById(IMedia media, int id) {
        if (media == null) return null;
        // Matches a TrackDescription id against the ids of the media's own tracks by a linear
        // scan.
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track t = media.getTrack(i);
            if (t != null && t.id == id) return t;
        }
        return null;
    }

    void fillState(JSObject out) {
        // Precedence: ended, then error, then "ready" only when playing or paused with buffering
        // at 100, then "buffering" when playing, paused or asked to play; anything else is idle.
        // Example: an Opening state with playWhenReady true gives "buffering".
        int ps = mp.getPlayerState();
        String state;
        if (ended || ps == IMedia.State.Ended) state = "ended";
        else if (lastError != null || ps == IMedia.State.Error) state = "idle";
        else if ((ps == IMedia.State.Playing || ps == IMedia.State.Paused)
                && bufferingPercent >= 100f) state = "ready";
        else if (ps == IMedia.State.Playing || ps == IMedia.State.Paused
                || playWhenReady) state = "buffering";
        else state = "idle";
        out.put("state", state);
        out.put("playing", mp.isPlaying());
        out.put("playWhenReady", playWhenReady);
        // libVLC can return a negative time when nothing is playing; it is reported as 0.
        out.put("positionMs", Math.max(0, mp.getTime()));
        long len = mp.getLength();
        // -1 marks an unknown duration: always for live, and for on-demand media while libVLC
        // reports 0 or less.
        out.put("durationMs", live || len <= 0L ? -1L : len);
        // libVLC's buffered range is not read here; 0 is always reported.
        out.put("bufferedMs", 0);
        out.put("live", live);
        out.put("engine", "vlc");

        IMedia.VideoTrack vt = mp.getCurrentVideoTrack();
        out.put("width", vt != null ? vt.width : 0);
        out.put("height", vt != null ? vt.height : 0);

        // The media reference returned here is released in the finally block, even if reading
        // stats or tracks throws.
        IMedia media = mp.getMedia();
        try {
            // Estadísticas de frames y códec de vídeo a partir de las pistas del media.
            IMedia.Stats stats = (media != null) ? media.getStats() : null;
            if (stats != null) {
                out.put("renderedFrames", stats.displayedPictures);  // displayedPictures = frames PINTADOS
                out.put("droppedFrames", stats.lostPictures);
            }
            boolean hasVideo = false;
            for (int i = 0; media != null && i < media.getTrackCount(); i++) {
                IMedia.Track t = media.getTrack(i);
                // When there are several video tracks, the last one in media order sets
                // videoCodec.
                if (t != null && t.type == IMedia.Track.Type.Video) {
                    out.put("videoCodec", t.codec);
                    hasVideo = true;
                }
            }
            // Audio: índice = posición en real(); codec del activo; canales si la pista es de audio.
            JSArray audioTracks = new JSArray();
            int activeAudio = -1;
            // Compared with description ids, so activeAudio stays -1 when no audio is selected or
            // the active id was filtered out.
            int activeAudioId = mp.getAudioTrack();
            MediaPlayer.TrackDescription[] aTracks = real(mp.getAudioTracks());
            for (int i = 0; i < aTracks.length; i++) {
                JSObject o = new JSObject();
                IMedia.Track t = trackById(media, aTracks[i].id);
                o.put("index", i);
                o.put("language", t != null ? t.language : null);
                o.put("label", aTracks[i].name);
                o.put("codec", t != null ? t.codec : null);
                // A channel count is given only when the media track is an audio track; otherwise
                // 0.
                o.put("channels", t instanceof IMedia.AudioTrack ? ((IMedia.AudioTrack) t).channels : 0);
                o.put("supported", true);
                audioTracks.put(o);
                if (aTracks[i].id == activeAudioId) {
                    activeAudio = i;
                    if (t != null) out.put("audioCodec", t.codec);
                }
            }
            out.put("audioTracks", audioTracks);
            out.put("activeAudio", activeAudio);
            // Subtítulos: índice = posición en real().
            JSArray textTracks = new JSArray();
            int activeText = -1;
            // When subtitles are off the id is -1, which real() has removed, so activeText stays
            // -1.
            int activeTextId = mp.getSpuTrack();
            MediaPlayer.TrackDescription[] sTracks = real(mp.getSpuTracks());
            for (int i = 0; i < sTracks.length; i++) {
                JSObject o = new JSObject();
                IMedia.Track t = trackById(media, sTracks[i].id);
                o.put("index", i);
                o.put("language", t != null ? t.language : null);
                o.put("label", sTracks[i].name);
                o.put("codec", t != null ? t.codec : null);
                o.put("sourceCodec", t != null ? t.codec : null);
                o.put("forced", false);
                o.put("supported", true);
                textTracks.put(o);
                if (sTracks[i].id == activeTextId) activeText = i;
            }
            out.put("textTracks", textTracks);
            out.put("activeText", activeText);
            // cues SIEMPRE vacíos en VLC: los subtítulos los pinta libVLC.
            out.put("cueText", "");
            out.put("hasVideo", hasVideo);
            out.put("videoSupported", true);
        } finally {
            if (media != null) media.release();
        }

        // Present only while lastError is set, that is, from an EncounteredError until the next
        // load.
        if (lastError != null) out.put("error", lastError);
    }

    void release() {
        try {
            // The listener is cleared first, so stopping does not push further state events
            // through it.
            mp.setEventListener(null);
            mp.stop();
            mp.detachViews();
        } finally {
            // Runs even if stop or detach throws. The player is released before the library it was
            // created from, then the layout is removed from its parent.
            mp.release();
            lib.release();
            ViewGroup p = (ViewGroup) layout.getParent();
            if (p != null) p.removeView(layout);
        }
    }
}
