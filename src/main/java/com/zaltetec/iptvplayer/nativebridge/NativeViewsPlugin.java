/*
 * Lets the web page show up to four native video players, each keyed by an id string, in a shared
 * layer placed over the WebView inside the WebView's parent. Every plugin method posts its work to
 * the main looper, so the tiles map, the layer and all views are read and written only on the main
 * thread. open creates or reuses a tile, positions it through place from a rect in CSS pixels,
 * sets sound, then loads an HLS or generic media source; move, sound, state and close act only on
 * an id that is already registered. Player listener callbacks write the error and video size into
 * the Tile, and state and fitTexture read them back. Pausing or destroying the host releases every
 * tile and removes the layer, and the next open rebuilds the layer through ensureLayer.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.graphics.Color;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Native Media3 video tiles in a layer added next to the WebView. Each open() call
 * creates its own ExoPlayer + TextureView, or repoints the tile registered on the
 * same id.
 */
@CapacitorPlugin(name = "NativeViews")
public class NativeViewsPlugin extends Plugin {

  /**
   * Checked only when a new id is registered; reopening an existing id never counts against the
   * cap.
   */
  private static final int MAX_VIEWS = 4;
  /**
   * Sent as the User-Agent header on every HTTP request built by httpFactory.
   */
  private static final String USER_AGENT = "Ondaly/0.1";

  /** One registered tile = one independent player instance. */
  private static final class Tile {
    ExoPlayer player;
    TextureView texture;
    FrameLayout frame;
    /**
     * Set by onPlayerError, cleared on each open, reported by state as "error".
     */
    String lastError;
    /**
     * Corner radius in CSS pixels from the last rect; turned into device pixels by cssScale when
     * the outline is built.
     */
    float radiusCss;
    float cssScale = 1f; /* px per CSS pixel at the last place(), for the corner radius too */
    /**
     * Stays 0 until onVideoSizeChanged reports a size, and open resets it to 0, so fitTexture
     * skips fitting until the new stream reports its size.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Pixel aspect ratio of the video; a non-positive reported value falls back to 1.
     */
    float pixelRatio = 1f;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A plain HashMap is enough because every access runs in a runnable posted to the main handler.
   */
  private final Map<String, Tile> tiles = new HashMap<>();
  /**
   * Created lazily by ensureLayer and set back to null by releaseAll.
   */
  private FrameLayout layer;

  /**
   * Returns the fallback for a null object, a missing or non-numeric key, or NaN; for example
   * {"x":"abc"} with fallback 0 gives 0.
   */
  private static double num(JSObject o, String key, double fallback) {
    if (o == null) return fallback;
    double v = o.optDouble(key, fallback);
    return Double.isNaN(v) ? fallback : v;
  }

  @PluginMethod
  public void open(final PluginCall call) {
    final String id = call.getString("id");
    final String url = call.getString("url");
    // An empty url is rejected, while an empty id is accepted as a key.
    if (id == null || url == null || url.isEmpty()) {
      call.reject("Missing id or url");
      return;
    }
    final String mimeType = call.getString("mimeType");
    final JSObject rect = call.getObject("rect");
    // Boolean.TRUE.equals turns a null result into false.
    final boolean withSound = Boolean.TRUE.equals(call.getBoolean("sound", false));
    // Defaults to 1.0; setSound clamps it to 0..1.
    final float volume = (float) num(call.getData(), "volume", 1.0);
    main.post(
        () -> {
          try {
            Tile t = tiles.get(id);
            if (t == null) {
              // A full map rejects the call without touching the tiles already playing.
              if (tiles.size() >= MAX_VIEWS) {
                call.reject("too many views");
                return;
              }
              t = create();
              tiles.put(id, t);
            }
            // Positioning happens before loading, so a rect with zero width or height loads the
            // stream in a hidden tile.
            place(t, rect);
            t.lastError = null;
            t.videoWidth = 0;
            t.videoHeight = 0;
            setSound(t, withSound, volume);
            MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(url);
            if (mimeType != null && !mimeType.isEmpty()) {
              itemBuilder.setMimeType(mimeType);
            }
            MediaItem item = itemBuilder.build();
            // The URI-based guess is used only when no mimeType is given: ".../live.m3u8" with no
            // mimeType counts as HLS, while mimeType "video/mp2t" makes it non-HLS whatever the
            // URL.
            int inferred = Util.inferContentType(item.localConfiguration.uri);
            boolean isHls =
                (mimeType != null && !mimeType.isEmpty())
                    ? (MimeTypes.APPLICATION_M3U8.equalsIgnoreCase(mimeType)
                        || "application/vnd.apple.mpegurl".equalsIgnoreCase(mimeType))
                    : (inferred == C.CONTENT_TYPE_HLS);
            DefaultHttpDataSource.Factory httpFactory = httpFactory();
            if (isHls) {
              // Chunkless preparation is off, so the player loads media segments to learn track
              // formats instead of relying on the playlist alone.
              HlsMediaSource source =
                  new HlsMediaSource.Factory(httpFactory)
                      .setExtractorFactory(new ProgrammeAudioHlsExtractorFactory())
                      .setAllowChunklessPreparation(false)
                      .createMediaSource(item);
              // setMediaSource replaces whatever a reused tile was playing.
              t.player.setMediaSource(source);
            } else {
              DefaultMediaSourceFactory mf = new DefaultMediaSourceFactory(httpFactory);
              t.player.setMediaSource(mf.createMediaSource(item));
            }
            t.player.prepare();
            t.player.setPlayWhenReady(true);
            call.resolve();
          } catch (Throwable e) {
            // A tile already put into the map stays registered when a later step throws.
            call.reject("open failed: " + e);
          }
        });
  }

  @PluginMethod
  public void move(final PluginCall call) {
    final String id = call.getString("id");
    final JSObject rect = call.getObject("rect");
    main.post(
        () -> {
          // An unknown id is resolved without error, as in sound and close.
          Tile t = tiles.get(id);
          if (t != null) place(t, rect);
          call.resolve();
        });
  }

  @PluginMethod
  public void sound(final PluginCall call) {
    final String id = call.getString("id");
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    final float volume = (float) num(call.getData(), "volume", 1.0);
    main.post(
        () -> {
          Tile t = tiles.get(id);
          if (t != null) setSound(t, on, volume);
          call.resolve();
        });
  }

  @PluginMethod
  public void close(final PluginCall call) {
    final String id = call.getString("id");
    main.post(
        () -> {
          // The tile leaves the map before release, so a later state call for this id reports
          // "idle".
          Tile t = tiles.remove(id);
          if (t != null) destroy(t);
          call.resolve();
        });
  }

  @PluginMethod
  public void closeAll(final PluginCall call) {
    main.post(
        () -> {
          releaseAll();
          call.resolve();
        });
  }

  @PluginMethod
  public void state(final PluginCall call) {
    final String id = call.getString("id");
    main.post(
        () -> {
          JSObject out = new JSObject();
          Tile t = tiles.get(id);
          // An unknown or released id always reports just {"state":"idle"}.
          if (t == null || t.player == null) {
            out.put("state", "idle");
            call.resolve(out);
            return;
          }
          ExoPlayer p = t.player;
          // STATE_IDLE and any other value map to "idle".
          int st = p.getPlaybackState();
          out.put(
              "state",
              st == Player.STATE_READY
                  ? "ready"
                  : st == Player.STATE_BUFFERING
                      ? "buffering"
                      : st == Player.STATE_ENDED ? "ended" : "idle");
          out.put("playing", p.isPlaying());
          out.put("width", t.videoWidth);
          out.put("height", t.videoHeight);
          // Null until a video decoder has been enabled; ensureUpdated brings in counts written on
          // the playback thread before renderedOutputBufferCount is read.
          DecoderCounters vdc = p.getVideoDecoderCounters();
          if (vdc != null) {
            vdc.ensureUpdated();
            out.put("renderedFrames", vdc.renderedOutputBufferCount);
          }
          // a type counts as supported when it has no tracks or at least one supported track
          boolean videoSupported = false;
          boolean audioSupported = false;
          boolean anyVideo = false;
          boolean anyAudio = false;
          // Only video and audio groups are counted, track by track; one video group with two
          // tracks where only the second is supported still gives videoSupported true.
          for (Tracks.Group group : p.getCurrentTracks().getGroups()) {
            int type = group.getType();
            for (int i = 0; i < group.length; i++) {
              if (type == C.TRACK_TYPE_VIDEO) {
                anyVideo = true;
                if (group.isTrackSupported(i)) videoSupported = true;
              } else if (type == C.TRACK_TYPE_AUDIO) {
                anyAudio = true;
                if (group.isTrackSupported(i)) audioSupported = true;
              }
            }
          }
          if (!anyVideo) videoSupported = true;
          if (!anyAudio) audioSupported = true;
          out.put("videoSupported", videoSupported);
          out.put("audioSupported", audioSupported);
          if (t.lastError != null) out.put("error", t.lastError);
          call.resolve(out);
        });
  }

  /**
   * A new factory is made per open: 15 s to connect, 20 s per read, and redirects between http and
   * https are followed.
   */
  private DefaultHttpDataSource.Factory httpFactory() {
    return new DefaultHttpDataSource.Factory()
        .setUserAgent(USER_AGENT)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(20000);
  }

  private Tile create() {
    final Tile t = new Tile();
    // Playback starts after 1 s buffered (2 s after a rebuffer) and loading aims for 4 to 12 s;
    // with time not prioritised, reaching the 12 MiB byte target stops loading even below the 4 s
    // minimum.
    DefaultLoadControl loadControl =
        new DefaultLoadControl.Builder()
            .setBufferDurationsMs(4000, 12000, 1000, 2000)
            .setTargetBufferBytes(12 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build();
    // Decoder fallback lets the renderer try the next decoder when the first one fails to
    // initialise.
    DefaultRenderersFactory renderers =
        new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true);
    // stuck-player detection is effectively disabled
    t.player =
        new ExoPlayer.Builder(getContext(), renderers)
            .setLoadControl(loadControl)
            .setStuckBufferingDetectionTimeoutMs(Integer.MAX_VALUE)
            .setStuckPlayingDetectionTimeoutMs(Integer.MAX_VALUE)
            .setStuckPlayingNotEndingTimeoutMs(Integer.MAX_VALUE)
            .setStuckSuppressedDetectionTimeoutMs(Integer.MAX_VALUE)
            .build();
    // The player is built inside a main-thread runnable, so these callbacks run on the main looper
    // and write Tile fields without synchronisation.
    t.player.addListener(
        new Player.Listener() {
          @Override
          public void onPlayerError(PlaybackException error) {
            t.lastError = error.getErrorCodeName() + ": " + error.getMessage();
          }

          @Override
          public void onVideoSizeChanged(VideoSize v) {
            t.videoWidth = v.width;
            t.videoHeight = v.height;
            // For example 1440x1080 with ratio 1.333 is fitted as 1920x1080, about 16:9.
            t.pixelRatio =
                v.pixelWidthHeightRatio > 0 ? v.pixelWidthHeightRatio : 1f;
            fitTexture(t);
          }
        });
    t.frame = new FrameLayout(getContext());
    t.frame.setBackgroundColor(Color.BLACK);
    // rounded-corner clipping: the view outline carries the CSS radius
    t.frame.setClipToOutline(true);
    t.frame.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            // Converts the CSS radius to device pixels, e.g. 8 CSS px at cssScale 2.625 gives 21
            // px.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), t.radiusCss * t.cssScale);
          }
        });
    t.texture = new TextureView(getContext());
    // The texture starts filling the frame; fitTexture later shrinks it to the video's shape.
    t.frame.addView(
        t.texture,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
    t.frame.addOnLayoutChangeListener(
        (v, l, top, r, b, ol, ot, or2, ob) -> {
          // Refits only when width or height actually changed; a layout pass that leaves the size
          // unchanged does nothing.
          if (r - l != or2 - ol || b - top != ob - ot) fitTexture(t);
        });
    t.player.setVideoTextureView(t.texture);
    t.frame.setFocusable(false);
    t.frame.setClickable(false);
    // Hidden and sized 0x0 until place receives a positive width and height.
    t.frame.setVisibility(View.GONE);
    ensureLayer().addView(t.frame, new FrameLayout.LayoutParams(0, 0));
    return t;
  }

  private FrameLayout ensureLayer() {
    if (layer != null) return layer;
    // The layer is appended to the WebView's parent after the WebView, so it draws above it.
    ViewGroup root = (ViewGroup) getBridge().getWebView().getParent();
    layer = new FrameLayout(getContext());
    // Neither the layer nor the tiles are clickable, so they do not consume touches and the page
    // underneath still gets them.
    layer.setClickable(false);
    layer.setFocusable(false);
    root.addView(
        layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return layer;
  }

  private float scale() {
    return getContext().getResources().getDisplayMetrics().density;
  }

  private void place(Tile t, JSObject rect) {
    if (t.frame == null) return;
    double x = num(rect, "x", 0);
    double y = num(rect, "y", 0);
    double w = num(rect, "w", 0);
    double h = num(rect, "h", 0);
    double viewportWidth = num(rect, "vw", 0);
    t.radiusCss = (float) num(rect, "radius", 0);
    WebView wv = getBridge().getWebView();
    // WebView width in pixels over viewport width in CSS pixels, e.g. 1080 / 412 ≈ 2.62; without
    // vw, or before the WebView has a width, display density is used.
    float cssScale =
        viewportWidth > 0 && wv.getWidth() > 0 ? (float) (wv.getWidth() / viewportWidth) : scale();
    t.cssScale = cssScale;
    // Hiding keeps the player running; the radius and scale above are still stored.
    if (w <= 0 || h <= 0) {
      t.frame.setVisibility(View.GONE);
      return;
    }
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(Math.round((float) w * cssScale), Math.round((float) h * cssScale));
    // The layer fills the WebView's parent, so margins add the WebView's own offset: x 10 at scale
    // 2 on a WebView at left 0 gives 20 px.
    lp.leftMargin = wv.getLeft() + Math.round((float) x * cssScale);
    lp.topMargin = wv.getTop() + Math.round((float) y * cssScale);
    t.frame.setLayoutParams(lp);
    t.frame.setVisibility(View.VISIBLE);
    // The outline is rebuilt so the new size and radius take effect.
    t.frame.invalidateOutline();
    // Keeps the layer above any sibling added to the parent later.
    if (layer != null) layer.bringToFront();
  }

  private void fitTexture(Tile t) {
    if (t.frame == null || t.texture == null) return;
    int tileW = t.frame.getWidth();
    int tileH = t.frame.getHeight();
    if (tileW == 0 || tileH == 0 || t.videoWidth == 0 || t.videoHeight == 0) return;
    // Fits the video inside the tile with bars: 1920x1080 (ratio ≈1.778) in an 800x800 tile is
    // wider, so it becomes 800 x round(800/1.778) = 450, centred.
    float videoRatio = (t.videoWidth * t.pixelRatio) / t.videoHeight;
    int fitW, fitH;
    if (videoRatio > tileW / (float) tileH) {
      fitW = tileW;
      fitH = Math.round(tileW / videoRatio);
    } else {
      fitH = tileH;
      fitW = Math.round(tileH * videoRatio);
    }
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) t.texture.getLayoutParams();
    // Skips requesting a new layout when the size is already right.
    if (lp.width == fitW && lp.height == fitH) return;
    lp.width = fitW;
    lp.height = fitH;
    lp.gravity = Gravity.CENTER;
    t.texture.setLayoutParams(lp);
  }

  private void setSound(Tile t, boolean on, float volume) {
    if (t.player == null) return;
    // Turning sound off disables audio tracks so no audio is selected or decoded; text tracks are
    // always disabled.
    t.player.setTrackSelectionParameters(
        t.player.getTrackSelectionParameters()
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !on)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build());
    // Volume is clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0, and forced to 0 when sound is
    // off.
    t.player.setVolume(on ? Math.max(0f, Math.min(1f, volume)) : 0f);
  }

  /**
   * Fields are nulled so place, fitTexture and setSound return early on a released tile.
   */
  private void destroy(Tile t) {
    if (t.player != null) {
      t.player.release();
      t.player = null;
    }
    if (t.frame != null) {
      ViewGroup parent = (ViewGroup) t.frame.getParent();
      if (parent != null) parent.removeView(t.frame);
      t.frame = null;
      t.texture = null;
    }
  }

  /**
   * Removing the layer makes the next open add a fresh one through ensureLayer.
   */
  private void releaseAll() {
    for (Tile t : tiles.values()) destroy(t);
    tiles.clear();
    if (layer != null) {
      ViewGroup parent = (ViewGroup) layer.getParent();
      if (parent != null) parent.removeView(layer);
      layer = null;
    }
  }

  @Override
  protected void handleOnPause() {
    // Every pause releases all players, so the page has to call open again to resume playback.
    main.post(this::releaseAll);
  }

  @Override
  protected void handleOnDestroy() {
    main.post(this::releaseAll);
  }
}
