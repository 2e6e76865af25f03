/*
 * A Capacitor plugin that plays a URL through either ExoPlayer or VlcEngine, with all player and
 * view work posted onto the main-thread handler. load picks the engine. The vlc path adds an empty
 * frame and a VlcEngine. The default path builds an ExoPlayer once in ensurePlayer, with a tapped
 * audio sink and a TimedTextRenderer, then attaches a SurfaceView and SubtitleView frame beneath a
 * now transparent WebView. Transport and track calls go to whichever engine is set, and getState
 * reports only scalars and plain arrays. release tears down both engines, removes the frame and
 * turns the WebView black again.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Native video engine exposed to the JS layer as window.Capacitor.Plugins.NativePlayer.
 *
 * Two engines behind one API, selected per-stream by the "engine" option:
 *
 *  - exo (default): ExoPlayer on a SurfaceView drawn *beneath* the transparent WebView,
 *    so the web UI composes on top. The WebView background is made
 *    transparent on attach and restored to black on release.
 *  - vlc (opt-in)  : VlcEngine, rendering into its own frame beneath the WebView.
 *
 * No Tracks object crosses the bridge: only scalars and plain JS objects/arrays.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Set on the HTTP data source factory built in ensurePlayer, which both the HLS and the
     * default media source factories use, so every ExoPlayer request carries it.
     */
    private static final String USER_AGENT = "Ondaly/0.1";

    /**
     * Plugin calls and audio tap callbacks post their work here, so ExoPlayer, VlcEngine and the
     * views are only touched from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Built lazily by ensurePlayer and nulled by release. Each load path releases the other engine
     * first, so player and vlc are never both set.
     */
    private ExoPlayer player;
    private VlcEngine vlc; // non-null when the current stream plays on the VLC engine
    /**
     * load compares this flag with the requested mode. A mismatch releases the player so that
     * ensurePlayer rebuilds it with the other extension renderer mode.
     */
    private boolean softwareAudio; // current engine was built with extension (software) audio renderers
    /**
     * A black container added at index 0 of the WebView's parent, so it draws beneath the WebView.
     * For ExoPlayer it holds surface and subtitles; for VlcEngine it starts empty and surface and
     * subtitles stay null.
     */
    private FrameLayout frame;
    private SurfaceView surface;
    private SubtitleView subtitles;
    /**
     * Assigned only in ensurePlayer and kept while the player lives. The HLS factory in load reads
     * it, so it must exist before an HLS source is built.
     */
    private DefaultHttpDataSource.Factory http;

    /**
     * Storage-pixel size from onVideoSizeChanged. load zeroes it, so layoutSurface does nothing
     * until the new stream reports its size.
     */
    private int videoWidth, videoHeight;
    // Pixel-aspect ratio from the decoded video size; dimensions are storage pixels.
    private float pixelRatio = 1f;
    /**
     * Read by layoutSurface, where any value other than "cover" or "fill" behaves as contain.
     */
    private String fit = "contain"; // contain (letterbox, no crop) | cover | fill
    /**
     * Rebuilt on every onCues and capped at 200 characters. Because load clears the SubtitleView
     * directly, this text can keep the old stream's cues until the next onCues arrives.
     */
    private String cueText = ""; // live subtitle text, exposed on getState

    // Last fatal playback/source error (code: message). Exposed via getState so the web layer
    // can surface the real reason.
    private String lastError;

    /**
     * Offset and rate live here so they survive player rebuilds: buildTextRenderers applies them
     * to each new TimedTextRenderer, and release nulls timedText along with the player.
     */
    private double subtitleOffset, subtitleRate = 1; private TimedTextRenderer timedText;
    /**
     * Fed by the TeeAudioProcessor and PassthroughTap in buildAudioSink. Each callback posts to
     * the main handler before it reads the player or notifies JS.
     */
    private final AudioTap audioTap = new AudioTap(new AudioTap.Listener() {
        // Session reset: anchor PCM time to the media timeline.
        @Override public void onFlush() {
            // Both this post and onChunk's post go through the same handler in order, so an anchor
            // taken at a flush is in place before the chunk flagged sessionStart reports it as
            // startMs.
            main.post(() -> { tapAnchorMs = player != null ? player.getCurrentPosition() : 0; });
        }
        @Override public void onChunk(byte[] bytes, boolean sessionStart) {
            // Encoding happens on the calling thread so only the string crosses to main. NO_WRAP
            // keeps the Base64 free of line breaks.
            final String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            main.post(() -> {
                JSObject ev = new JSObject();
                ev.put("data", b64);
                ev.put("reset", sessionStart);
                if (sessionStart) ev.put("startMs", tapAnchorMs);
                notifyListeners("pcm", ev);
            });
        }
        // Sync energy windows, rounded to two decimals.
        @Override public void onEnergy(final float[] energies, final long mediaTimeUs, final boolean centre) {
            main.post(() -> {
                JSArray a = new JSArray();
                // Rounding example: 0.12345 becomes 12.345, rounds to 12, and is sent as 0.12.
                for (float v : energies) a.put(Double.valueOf(Math.round(v * 100f) / 100.0));
                JSObject ev = new JSObject();
                // Microseconds become fractional milliseconds; for example, 1,234,567 µs is sent
                // as 1234.567.
                ev.put("startMs", mediaTimeUs / 1000.0);
                ev.put("energies", a);
                ev.put("centre", centre);
                notifyListeners("energy", ev);
            });
        }
    });

    // Subtitle style applied to the ExoPlayer SubtitleView.
    private float subtitleScale = 1f;
    private float subtitleBottom = SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION;

    // Anchor for the next PCM session: media-time ms at the most recent flush.
    private long tapAnchorMs;

    /**
     * Reads a numeric option with a fallback. The NaN check maps a NaN result back to the
     * fallback, so callers never cast NaN.
     */
    private static double number(PluginCall call, String key, double fallback) {
        double v = call.getData().optDouble(key, fallback);
        return Double.isNaN(v) ? fallback : v;
    }

    @PluginMethod
    public void setAudioTap(PluginCall call) {
        // PCM tap is opt-in; the tap stays enabled while either PCM or energy output is wanted.
        audioTap.pcmWanted = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // enabled is recomputed in both setters, so turning PCM off leaves the tap running while
        // energy output is still wanted, and the reverse.
        audioTap.enabled = audioTap.pcmWanted || audioTap.energyWanted;
        call.resolve();
    }

    @PluginMethod
    public void setSyncTap(PluginCall call) {
        // The same bookkeeping as setAudioTap, for the energy windows.
        audioTap.energyWanted = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        audioTap.enabled = audioTap.pcmWanted || audioTap.energyWanted;
        call.resolve();
    }

    @PluginMethod
    public void setSubtitleTiming(PluginCall call) {
        // Stored even with no player, so the next TimedTextRenderer built in buildTextRenderers
        // starts with these values. A live renderer gets them immediately.
        subtitleOffset = number(call, "offset", 0);
        subtitleRate = number(call, "rate", 1);
        if (timedText != null) timedText.setTiming(subtitleOffset, subtitleRate);
        call.resolve();
    }

    @PluginMethod
    public void load(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("Missing url"); return; }
        // The cast truncates: 1500.9 becomes 1500 ms.
        long startMs = (long) number(call, "startMs", 0);
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        // Any value other than exactly "vlc", null included, takes the ExoPlayer path.
        String engine = call.getString("engine");

        if ("vlc".equals(engine)) {
            main.post(() -> {
                try {
                    // The VlcEngine is reused across vlc loads. Only the first one releases any
                    // ExoPlayer and its frame, then adds an empty frame for the engine to render
                    // into.
                    if (vlc == null) {
                        release();
                        buildFrame();
                        vlc = new VlcEngine(getContext(), frame,
                                new VlcEngine.Listener() {
                                    @Override public void onError(String code, String message) {
                                        lastError = code + ": " + message;
                                        JSObject e = new JSObject();
                                        e.put("code", code); e.put("message", message);
                                        notifyListeners("error", e);
                                    }
                                    @Override public void onState(String state) {
                                        JSObject e = new JSObject(); e.put("state", state);
                                        notifyListeners("state", e);
                                    }
                                });
                    }
                    // Cleared before each load so an error from the previous stream is not
                    // reported for the new one.
                    lastError = null;
                    vlc.load(url, startMs, live);
                    call.resolve();
                } catch (Throwable t) {
                    // Any throwable, including one from constructing VlcEngine, rejects the call
                    // instead of escaping the posted Runnable.
                    call.reject("load failed: " + t);
                }
            });
            return;
        }

        // The extension renderer mode is fixed at engine build, so switching in/out of
        // software audio rebuilds the engine.
        boolean wantSoftwareAudio = Boolean.TRUE.equals(call.getBoolean("softwareAudio", false));

        main.post(() -> {
            try {
                // Leaving VlcEngine always releases. An existing player is released only when the
                // software-audio mode changes; otherwise it is reused and just gets a new source.
                if (vlc != null || (player != null && wantSoftwareAudio != softwareAudio)) release();
                // Must be assigned before ensurePlayer, which reads it to pick the extension
                // renderer mode.
                softwareAudio = wantSoftwareAudio;
                ensurePlayer();
                lastError = null;
                // Fresh tracks per source: drop any sticky overrides and start with text disabled.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
                // Removes the previous stream's cues from the screen at once instead of waiting
                // for the new source.
                if (subtitles != null) subtitles.setCues(Collections.emptyList());
                videoWidth = 0; videoHeight = 0; // fresh geometry: don't fit with stale dimensions
                MediaItem.Builder item = new MediaItem.Builder().setUri(url);
                // An explicit declared type takes precedence over the URI extension; set it only
                // when provided.
                String mimeType = call.getString("mimeType");
                if (mimeType != null && !mimeType.isEmpty()) item.setMimeType(mimeType);
                MediaItem mediaItem = item.build();
                // Live streams and non-positive start positions start at the default position.
                boolean vod = !live && startMs > 0;
                long start = vod ? startMs : C.TIME_UNSET;
                // A supplied mimeType decides alone, matching either HLS MIME spelling without
                // regard to case. Only without one is the URI inferred, so "video/mp4" on a .m3u8
                // URL takes the generic path.
                if (mimeType != null && !mimeType.isEmpty()
                            ? MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(mimeType)
                              || "application/vnd.apple.mpegurl".equalsIgnoreCase(mimeType)
                            : Util.inferContentType(mediaItem.localConfiguration.uri) == C.CONTENT_TYPE_HLS) {
                    // HLS source: custom extractor factory, chunkless preparation disabled.
                    HlsMediaSource.Factory hls = new HlsMediaSource.Factory(http)
                            .setExtractorFactory(new ProgrammeAudioHlsExtractorFactory())
                            .setAllowChunklessPreparation(false);
                    // HLS is built here to install the custom extractor factory. Other types go
                    // through the DefaultMediaSourceFactory set on the player in ensurePlayer.
                    player.setMediaSource(hls.createMediaSource(mediaItem), start);
                } else {
                    player.setMediaItem(mediaItem, start);
                }
                // The source must be set before prepare. playWhenReady true then starts playback
                // once enough is buffered.
                player.prepare();
                player.setPlayWhenReady(true);
                call.resolve();
            } catch (Throwable t) {
                call.reject("load failed: " + t);
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        main.post(() -> {
            // Both engines are checked, but load keeps at most one, so at most one acts. With
            // neither, the call still resolves.
            if (vlc != null) vlc.play();
            if (player != null) player.setPlayWhenReady(true);
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        main.post(() -> {
            if (vlc != null) vlc.pause();
            if (player != null) player.setPlayWhenReady(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        final long ms = (long) number(call, "ms", 0);
        main.post(() -> {
            if (vlc != null) vlc.seek(ms);
            // Negative positions are clamped to 0 for ExoPlayer; VlcEngine receives the raw value.
            if (player != null) player.seekTo(Math.max(0, ms));
            call.resolve();
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        final float v = (float) number(call, "volume", 1);
        main.post(() -> {
            if (vlc != null) vlc.setVolume(v);
            // ExoPlayer's volume is clamped to [0, 1]: 1.5 becomes 1 and -0.2 becomes 0. VlcEngine
            // gets the unclamped value.
            if (player != null) player.setVolume(Math.max(0f, Math.min(1f, v)));
            call.resolve();
        });
    }

    @PluginMethod
    public void setSpeed(PluginCall call) {
        final float s = (float) number(call, "speed", 1);
        main.post(() -> {
            if (vlc != null) vlc.setSpeed(s);
            if (player != null) player.setPlaybackParameters(
                    new PlaybackParameters(Math.max(0.25f, Math.min(3f, s))));
            call.resolve();
        });
    }

    @PluginMethod
    public void setFit(PluginCall call) {
        final String mode = call.getString("mode", "contain");
        main.post(() -> {
            fit = mode; // cached so later layouts use it too
            if (vlc != null) vlc.setFit(mode);
            // On the VlcEngine path surface is null, so this returns at once and fitting is left
            // to vlc.setFit.
            layoutSurface();
            call.resolve();
        });
    }

    @PluginMethod
    public void selectAudio(PluginCall call) {
        // The index counts across all audio groups in getCurrentTracks order, which is the
        // numbering getState publishes as audioTracks[].index.
        final int target = (int) number(call, "index", 0);
        main.post(() -> {
            if (vlc != null) { vlc.selectAudio(target); call.resolve(); return; }
            if (player == null) { call.resolve(); return; }
            Tracks tracks = player.getCurrentTracks();
            int idx = 0;
            // Example: groups [audio with 2 tracks, video, audio with 1 track] and target 2 select
            // the second audio group at i=0.
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < group.length; i++, idx++) {
                    if (idx == target) {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                .buildUpon()
                                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i))
                                .build());
                        call.resolve();
                        return;
                    }
                }
            }
            // An index past the last audio track resolves without changing the selection.
            call.resolve();
        });
    }

    @PluginMethod
    public void selectText(PluginCall call) {
        // The default of -1 means subtitles off.
        final int target = (int) number(call, "index", -1);
        main.post(() -> {
            if (vlc != null) { vlc.selectText(target); call.resolve(); return; }
            if (player == null) { call.resolve(); return; }
            if (target < 0) {
                // Full track-type disable: "subtitles off".
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                call.resolve();
                return;
            }
            Tracks tracks = player.getCurrentTracks();
            int idx = 0;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++, idx++) {
                    if (idx == target) {
                        // Text is disabled by load and by the off branch, so it is re-enabled here
                        // along with the override for the one chosen track.
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i))
                                .build());
                        call.resolve();
                        return;
                    }
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setSubtitleStyle(PluginCall call) {
        // Missing options fall back to the current values, so a call that sets only scale keeps
        // the previous bottom.
        final float scale = (float) number(call, "scale", subtitleScale);
        final float bottom = (float) number(call, "bottom", subtitleBottom);
        main.post(() -> {
            // scale is clamped to [0.5, 3] and bottom to [0, 0.5]; for example, bottom 0.9 is
            // stored as 0.5.
            subtitleScale = Math.max(0.5f, Math.min(3f, scale));
            subtitleBottom = Math.max(0f, Math.min(0.5f, bottom));
            styleSubtitles();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // A full teardown: the frame is removed and the WebView turns black, so the next load
        // rebuilds everything.
        main.post(() -> { release(); call.resolve(); });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        main.post(() -> {
            JSObject out = new JSObject();
            // VlcEngine writes its own fields, so none of the ExoPlayer fields below, including
            // error, appear for it.
            if (vlc != null) {
                vlc.fillState(out);
                call.resolve(out);
                return;
            }
            if (player == null) {
                out.put("state", "idle");
                call.resolve(out);
                return;
            }

            int state = player.getPlaybackState();
            // STATE_IDLE and any unknown value are reported as "idle".
            out.put("state", state == Player.STATE_READY ? "ready"
                    : state == Player.STATE_BUFFERING ? "buffering"
                    : state == Player.STATE_ENDED ? "ended" : "idle");
            out.put("playing", player.isPlaying());
            out.put("playWhenReady", player.getPlayWhenReady());
            out.put("positionMs", player.getCurrentPosition());
            long duration = player.getDuration();
            out.put("durationMs",
                    duration == C.TIME_UNSET ? -1L : duration);
            out.put("bufferedMs", player.getTotalBufferedDuration());
            out.put("live", player.isCurrentMediaItemLive());
            out.put("width", videoWidth);
            out.put("height", videoHeight);
            DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null) {
                // ensureUpdated brings the counters up to date with the playback thread before
                // they are read.
                counters.ensureUpdated();
                out.put("renderedFrames", counters.renderedOutputBufferCount);
                out.put("droppedFrames", counters.droppedBufferCount);
            }
            Format vf = player.getVideoFormat();
            if (vf != null) out.put("videoCodec", vf.sampleMimeType);
            Format af = player.getAudioFormat();
            if (af != null) out.put("audioCodec", af.sampleMimeType);

            Tracks tracks = player.getCurrentTracks();
            JSArray audio = new JSArray();
            int audioIndex = 0;
            // Stays -1 when no audio track is selected.
            int active = -1;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < group.length; i++, audioIndex++) {
                    Format f = group.getTrackFormat(i);
                    JSObject t = new JSObject();
                    t.put("index", audioIndex);
                    t.put("language", f.language);
                    t.put("label", f.label);
                    t.put("codec", f.sampleMimeType);
                    t.put("channels", f.channelCount);
                    t.put("supported", group.isTrackSupported(i));
                    audio.put(t);
                    if (group.isTrackSelected(i)) active = audioIndex;
                }
            }
            out.put("audioTracks", audio);
            out.put("activeAudio", active);

            JSArray text = new JSArray();
            // When text is disabled, activeText stays -1 even if a group still marks a track as
            // selected.
            boolean textOff = player.getTrackSelectionParameters().disabledTrackTypes
                    .contains(C.TRACK_TYPE_TEXT);
            boolean hasVideo = false;
            boolean videoSupported = false;
            int textIdx = 0, activeText = -1;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_VIDEO) {
                    hasVideo = true;
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSupported(i)) { videoSupported = true; break; }
                    }
                    continue;
                }
                if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++, textIdx++) {
                    Format f = group.getTrackFormat(i);
                    JSObject t = new JSObject();
                    t.put("index", textIdx);
                    t.put("language", f.language);
                    t.put("label", f.label);
                    // Fall back to the codecs string when sampleMimeType is absent.
                    t.put("codec", f.sampleMimeType != null ? f.sampleMimeType : f.codecs);
                    t.put("forced", (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0);
                    t.put("sourceCodec", f.codecs);
                    t.put("supported", group.isTrackSupported(i));
                    text.put(t);
                    if (!textOff && group.isTrackSelected(i)) activeText = textIdx;
                }
            }
            out.put("textTracks", text);
            out.put("cueText", cueText);
            // Cue boundaries are delivered through "cues" events by TimedTextRenderer.
            out.put("timedText", true);
            out.put("activeText", activeText);
            out.put("hasVideo", hasVideo);
            // True for audio-only streams with no video group, or when at least one video track is
            // supported.
            out.put("videoSupported", !hasVideo || videoSupported);
            out.put("softwareAudio", softwareAudio);
            if (lastError != null) out.put("error", lastError);
            call.resolve(out);
        });
    }

    /**
     * Does nothing when a player exists. Otherwise it builds the data source, load control,
     * renderers, player and listener, then the views. The SurfaceView is attached to the player
     * only after it is in the layout.
     */
    private void ensurePlayer() {
        if (player != null) return;

        http = new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000);

        // Buffers at least 15 s and at most 40 s, starts after 1.5 s and resumes after a rebuffer
        // at 3 s. The 48 MiB cap (50,331,648 bytes) takes precedence over the time minimum, since
        // time is not prioritized.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 40_000, 1_500, 3_000)
                .setTargetBufferBytes(48 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // Software audio: extension renderers are preferred when enabled; mode OFF keeps the
        // default renderer set.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(getContext()) {
            // Decoded PCM passes through TeeAudioProcessor into audioTap before the
            // DefaultAudioSink writes it. The built sink is then wrapped in a PassthroughTap that
            // also gets audioTap.
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams) {
                // TeeAudioProcessor feeds decoded PCM to the audio tap.
                AudioSink base = new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[] {
                                new TeeAudioProcessor(audioTap) })
                        .build();
                // Wrap the sink; the ffmpeg binary path is passed only when it is available.
                return new PassthroughTap(base, audioTap,
                        FfmpegBinary.isAvailable(context) ? FfmpegBinary.path(context) : null);
            }

            // Runs while ExoPlayer.Builder builds the renderers and assigns timedText as a side
            // effect. Adding it to out before calling super places it ahead of the default text
            // renderers.
            @Override
            protected void buildTextRenderers(Context context, TextOutput output,
                                              Looper outputLooper, int extensionRendererMode,
                                              ArrayList<Renderer> out) {
                // Registered ahead of the default text renderers.
                timedText = new TimedTextRenderer(output, outputLooper, starts -> main.post(() -> {
                    JSArray a = new JSArray();
                    // Cue start times are rounded to three decimals; for example, 12.34567 is sent
                    // as 12.346.
                    for (double s : starts) a.put(Double.valueOf(Math.round(s * 1000.0) / 1000.0));
                    JSObject e = new JSObject();
                    e.put("times", a);
                    notifyListeners("cues", e);
                }));
                timedText.setTiming(subtitleOffset, subtitleRate);
                out.add(timedText);
                super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
            }
        }.setEnableDecoderFallback(true).setExtensionRendererMode(
                softwareAudio ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                              : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        // The media source factory uses http, so non-HLS loads get the same user agent, redirects
        // and timeouts as HLS.
        player = new ExoPlayer.Builder(getContext(), renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .setLoadControl(loadControl)
                // Stuck-player detection timeouts set to the maximum, effectively disabling them.
                .setStuckBufferingDetectionTimeoutMs(Integer.MAX_VALUE)
                .setStuckPlayingDetectionTimeoutMs(Integer.MAX_VALUE)
                .setStuckPlayingNotEndingTimeoutMs(Integer.MAX_VALUE)
                .setStuckSuppressedDetectionTimeoutMs(Integer.MAX_VALUE)
                .build();
        // The true flag makes the player handle audio focus itself for this media usage.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Walk the cause chain: loader and parser failures are reported as an unreadable
                // container instead of the generic error code.
                String code = error.getErrorCodeName();
                // Example: a ParserException anywhere in the cause chain, even under an I/O error,
                // is reported as ERROR_CODE_PARSING_CONTAINER_UNREADABLE.
                for (Throwable t = error.getCause(); t != null; t = t.getCause()) {
                    if (t instanceof Loader.UnexpectedLoaderException
                            || t instanceof ParserException) {
                        code = "ERROR_CODE_PARSING_CONTAINER_UNREADABLE";
                        break;
                    }
                }
                // Kept for getState until the next load clears it.
                lastError = code + ": " + error.getMessage();
                JSObject e = new JSObject();
                e.put("code", code);
                // String.valueOf turns a null message into the text "null", so the field is never
                // missing.
                e.put("message", String.valueOf(error.getMessage()));
                notifyListeners("error", e);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                videoWidth = size.width;
                videoHeight = size.height;
                // A ratio of zero or less is treated as square pixels.
                pixelRatio = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
                layoutSurface();
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Draw the cues and keep a short text summary (bitmap cues as "[image]").
                if (subtitles != null) subtitles.setCues(cueGroup.cues);
                StringBuilder sb = new StringBuilder();
                for (Cue c : cueGroup.cues) {
                    if (c.text != null) sb.append(sb.length() > 0 ? " / " : "").append(c.text);
                    else if (c.bitmap != null) sb.append(sb.length() > 0 ? " / " : "").append("[image]");
                }
                // Cues are joined with " / ", so two text cues give "a / b", and the result is
                // capped at 200 characters.
                cueText = sb.length() > 200 ? sb.substring(0, 200) : sb.toString();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                JSObject e = new JSObject();
                // The same state mapping that getState uses, so events and polled state agree.
                e.put("state", state == Player.STATE_READY ? "ready"
                        : state == Player.STATE_BUFFERING ? "buffering"
                        : state == Player.STATE_ENDED ? "ended" : "idle");
                notifyListeners("state", e);
            }
        });

        // Attach under the WebView, then make the WebView see-through so this shows through.
        WebView web = getBridge().getWebView();
        // The frame joins the same parent as the WebView, so both share one layout.
        ViewGroup parent = (ViewGroup) web.getParent();

        frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(getContext());
        frame.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitles = new SubtitleView(getContext());
        frame.addView(subtitles,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        styleSubtitles();
        // Index 0 places the frame first in drawing order, behind the WebView.
        parent.addView(frame, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Re-shape on size change only.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only width or height changes matter; a move at the same size skips the relayout.
            if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                layoutSurface();
                placeSubtitles();
            }
        });

        // The surface is attached after it is in the view tree, so ExoPlayer renders into the
        // SurfaceView just added.
        player.setVideoSurfaceView(surface);

        // Without transparency the WebView would cover the frame beneath it.
        web.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The vlc counterpart of the view part of ensurePlayer: the same placement and transparency,
     * with no surface or subtitles.
     */
    private void buildFrame() {
        WebView web = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();
        frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.BLACK);
        // Empty frame for the VLC engine to render into.
        parent.addView(frame, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Does nothing until ensurePlayer has created the SubtitleView. setSubtitleStyle relies on
     * this before any player exists, since the stored values are applied when the view is built.
     */
    private void styleSubtitles() {
        if (subtitles == null) return;
        // Keep embedded styles but ignore embedded font sizes; text size is the user scale
        // times a fixed base fraction.
        subtitles.setApplyEmbeddedStyles(true);
        subtitles.setApplyEmbeddedFontSizes(false);
        subtitles.setStyle(new CaptionStyleCompat(
                Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));
        // The user scale multiplies the default fraction, so a scale of 1.5 draws text at 1.5
        // times the default size.
        subtitles.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subtitleScale);
        // Padding stays at the default; any extra height asked for by subtitleBottom comes from
        // placeSubtitles as a margin.
        subtitles.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION);
        placeSubtitles();
    }

    private void placeSubtitles() {
        if (subtitles == null || frame == null) return;
        // SubtitleView keeps a fixed 0.08 bottom padding fraction; any subtitleBottom above
        // that is applied as an extra bottom margin (never negative).
        int margin = Math.round(frame.getHeight()
                * Math.max(0f, subtitleBottom - SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION));
        // Example: a frame 1000 px tall with subtitleBottom 0.2 gives (0.2 - 0.08) × 1000 = 120
        // px. A frame not yet laid out gives 0 and is redone by the size-change listener.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) subtitles.getLayoutParams();
        // The layout params are only reset when the margin differs, so a call from the layout
        // listener requests no needless relayout.
        if (lp != null && lp.bottomMargin != margin) {
            lp.bottomMargin = margin;
            subtitles.setLayoutParams(lp);
        }
    }

    /**
     * Sizes the centred surface from fit and the video aspect, leaving the black frame behind it
     * as bars. Nothing happens until both the frame and the video report a size.
     */
    private void layoutSurface() {
        if (frame == null || surface == null) return;
        int fw = frame.getWidth(), fh = frame.getHeight();
        if (fw == 0 || fh == 0 || videoWidth == 0 || videoHeight == 0) return;
        // Display aspect is storage width × pixel ratio ÷ height; for example, 1440×1080 at ratio
        // 1 gives 1.333.
        float videoRatio = videoWidth * pixelRatio / videoHeight;
        float frameRatio = fw / (float) fh;
        int w = fw, h = fh;
        if (!"fill".equals(fit)) {
            boolean cover = "cover".equals(fit);
            // contain: fit wholly (letterbox). cover: fill (crop edges). Both keep aspect.
            boolean constrainByWidth = cover ? videoRatio < frameRatio : videoRatio > frameRatio;
            // For a 1920×1080 frame (1.778) and 1.333 video: contain gives w = round(1080 × 1.333)
            // = 1440 by 1080, pillarboxed. Cover gives h = round(1920 / 1.333) = 1440 by 1920,
            // cropped top and bottom. Fill stretches to 1920×1080.
            if (constrainByWidth) h = Math.round(fw / videoRatio);
            else w = Math.round(fh * videoRatio);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // An unchanged size returns early, which avoids a relayout on repeat calls from the layout
        // listener.
        if (lp.width == w && lp.height == h) return; // unchanged: skip relayout
        lp.width = w;
        lp.height = h;
        lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    /**
     * Each step is null-checked, so release can run repeatedly from load, stop and destroy. Errors
     * from VlcEngine.release are swallowed so the player and views are still torn down.
     */
    private void release() {
        VlcEngine engine = vlc;
        if (engine != null) {
            try { engine.release(); } catch (Throwable ignored) { }
            vlc = null;
        }
        if (player != null) {
            player.release();
            player = null;
            timedText = null;
        }
        // The bridge is checked for null before the WebView is read.
        WebView web = getBridge() != null ? getBridge().getWebView() : null;
        if (frame != null) {
            ViewGroup parent = (ViewGroup) frame.getParent();
            if (parent != null) parent.removeView(frame);
            frame = null;
            surface = null;
            subtitles = null;
        }
        // The WebView turns black even when no frame was attached.
        if (web != null) web.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void handleOnPause() {
        // Leaving the app pauses playback.
        main.post(() -> {
            // Playback only pauses on app pause; both engines stay built for resuming through
            // play.
            if (vlc != null) vlc.pause();
            if (player != null) player.setPlayWhenReady(false);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Posted like the other teardown paths, so release runs on the main thread after any work
        // already queued.
        main.post(this::release);
    }
}
