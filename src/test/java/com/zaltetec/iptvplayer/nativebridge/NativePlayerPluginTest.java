/*
 * Tests the NativePlayer plugin: loading progressive files and HLS, reporting errors, ExoPlayer
 * controls and their limits, the vlc engine, surface sizing per fit mode, track selection by flat
 * index with subtitle timing and style, and stop restoring the page. State is read through
 * getState, and stateWhen polls it until a predicate holds. Private fields such as player, frame,
 * surface and subtitles are read by reflection to check what the calls did to the player and the
 * views.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativePlayerPluginTest extends AppTestBase {

    private NativePlayerPlugin plugin() {
        return (NativePlayerPlugin) bridge.getPlugin("NativePlayer").getInstance();
    }

    private JSONObject stateWhen(Predicate<JSONObject> until) {
        // Re-queries getState with no arguments until the predicate holds, and returns the state
        // that matched.
        return resolveWhen("NativePlayer", "getState", null, until);
    }

    /** Matroska with two PCM audio tracks (eng, spa) and one SubRip track: 0-0.8 s "one", 1-1.8 s "two". */
    private static String tracks() throws Exception {
        // The SubRip file is written before the command below, which reads it as its third input.
        TestMedia.DIR.mkdirs();
        Files.writeString(new File(TestMedia.DIR, "two.srt").toPath(),
                "1\n00:00:00,000 --> 00:00:00,800\none\n\n2\n00:00:01,000 --> 00:00:01,800\ntwo\n");
        // Two 3-second sine inputs at 8 kHz plus the subtitles, all three mapped, audio as 16-bit
        // PCM; this gives audio tracks 0 (eng) and 1 (spa) and text track 0.
        TestMedia.make("tracks.mkv", "-f", "lavfi", "-i", "sine=frequency=440:duration=3:sample_rate=8000",
                "-f", "lavfi", "-i", "sine=frequency=880:duration=3:sample_rate=8000", "-i", "two.srt",
                "-map", "0", "-map", "1", "-map", "2", "-c:a", "pcm_s16le", "-c:s", "srt",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=spa", "-metadata:s:s:0", "language=eng");
        return TestMedia.url("tracks.mkv");
    }

    @Test
    public void loadPlaysProgressiveAndHlsAndReportsErrors() throws Exception {
        String states = listen("NativePlayer", "state");
        // A load with no url rejects with "Missing url" and loads nothing.
        assertEquals("Missing url", reject("NativePlayer", "load", new JSONObject()));

        // startMs 1000 starts the 4-second tone at 1 s, hence a duration of 4000 within 50 ms and
        // a position of at least 1000.
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.tone()).put("startMs", 1000));
        JSONObject st = stateWhen(s -> "ready".equals(s.optString("state")));
        assertEquals(4000, st.getLong("durationMs"), 50);
        assertTrue(st.getLong("positionMs") >= 1000);
        assertEquals(1, st.getJSONArray("audioTracks").length());
        assertTrue(st.getJSONArray("audioTracks").getJSONObject(0).getBoolean("supported"));
        // A progressive file that was not loaded as live reports live false.
        assertFalse(st.getBoolean("live"));
        assertTrue(events(states).stream().anyMatch(e -> "ready".equals(e.optString("state"))));

        // HLS of MPEG-TS with a programme and an audio-description stream, at a URL that does not
        // say HLS: mimeType decides.
        TestMedia.make("ad.m3u8", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-map", "0", "-map", "1", "-c:a", "aac",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=ads",
                "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-hls_segment_filename", "ad%d.ts");
        // The copy has no extension, so only the mimeType below marks it as HLS.
        Files.copy(new File(TestMedia.DIR, "ad.m3u8").toPath(), new File(TestMedia.DIR, "ad-playlist").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // live and softwareAudio are passed with the load, and softwareAudio is reported back in
        // the state.
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.url("ad-playlist"))
                .put("mimeType", "application/x-mpegURL").put("live", true).put("softwareAudio", true));
        st = stateWhen(s -> s.optJSONArray("audioTracks") != null && s.optJSONArray("audioTracks").length() > 0);
        JSONArray audio = st.getJSONArray("audioTracks");
        // The file has two audio streams, but only one track is listed, with the eng tag reported
        // as "en"; the ads-tagged stream is not listed.
        assertEquals(audio.toString(), 1, audio.length());
        assertEquals("en", audio.getJSONObject(0).getString("language"));
        assertTrue(st.getBoolean("softwareAudio"));

        // A segment shorter than two TS packets goes to the default extractors and plays.
        TestMedia.make("short.aac", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "0.3", "-c:a", "aac", "-b:a", "8k", "-f", "adts");
        // At 8 kbit/s, 0.3 s of audio is about 300 bytes, under the 376 bytes of two 188-byte TS
        // packets; the single-segment playlist must still play to the end.
        Files.writeString(new File(TestMedia.DIR, "short.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.3,\nshort.aac\n#EXT-X-ENDLIST\n");
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.url("short.m3u8")));
        // Waits for an error or the end, then requires ended so that an error shows up in the
        // failure message.
        st = stateWhen(s -> s.has("error") || "ended".equals(s.optString("state")));
        assertEquals(st.toString(), "ended", st.getString("state"));

        // The error listener is registered before the load, so the first error event is captured.
        String errors = listen("NativePlayer", "error");
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.url("missing.wav")));
        st = stateWhen(s -> s.has("error"));
        // The error text starts with the media3 error code name for a bad HTTP status, and the
        // error event carries that name as code.
        assertTrue(st.toString(), st.getString("error").startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", events(errors).get(0).getString("code"));
    }

    @Test
    public void controlsDriveTheExoPlayer() throws Exception {
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.tone()));
        stateWhen(s -> "ready".equals(s.optString("state")));
        // The plugin's ExoPlayer is read after it is ready, so the volume and speed can be checked
        // on the player itself.
        ExoPlayer player = field(plugin(), "player");
        resolve("NativePlayer", "pause", null);
        assertFalse(resolve("NativePlayer", "getState", null).getBoolean("playWhenReady"));
        resolve("NativePlayer", "seek", new JSONObject().put("ms", 2500));
        assertEquals(2500, resolve("NativePlayer", "getState", null).getLong("positionMs"), 100);
        resolve("NativePlayer", "play", null);
        assertTrue(resolve("NativePlayer", "getState", null).getBoolean("playWhenReady"));
        // A volume of 1.4 is clamped to 1, while 0.3 is kept.
        resolve("NativePlayer", "setVolume", new JSONObject().put("volume", 1.4));
        assertEquals(1f, player.getVolume(), 0f);
        resolve("NativePlayer", "setVolume", new JSONObject().put("volume", 0.3));
        assertEquals(0.3f, player.getVolume(), 0.001f);
        // A speed of 5 is clamped to 3, while 1.5 is kept.
        resolve("NativePlayer", "setSpeed", new JSONObject().put("speed", 5));
        assertEquals(3f, player.getPlaybackParameters().speed, 0f);
        resolve("NativePlayer", "setSpeed", new JSONObject().put("speed", 1.5));
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        app.pause();
        // The predicate is never true, so pump just runs for 200 ms to let the pause take effect.
        pump(200, () -> false);
        assertFalse("the app's pause did not pause", player.getPlayWhenReady());
        // Destroying the activity must release the player and set the field to null.
        app.stop().destroy();
        pump(200, () -> false);
        assertNull("destroy did not release", field(plugin(), "player"));
    }

    @Test
    public void vlcEngineLoadsAndTakesTheControls() throws Exception {
        // With the vlc engine the state reads ready and playing straight after load, with no
        // polling.
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.tone()).put("engine", "vlc"));
        JSONObject st = resolve("NativePlayer", "getState", null);
        assertEquals("vlc", st.getString("engine"));
        assertEquals("ready", st.getString("state"));
        assertTrue(st.getBoolean("playing"));
        resolve("NativePlayer", "pause", null);
        assertFalse(resolve("NativePlayer", "getState", null).getBoolean("playing"));
        resolve("NativePlayer", "seek", new JSONObject().put("ms", 2500));
        // The vlc engine reports the seek target exactly, where the ExoPlayer check allows 100 ms.
        assertEquals(2500, resolve("NativePlayer", "getState", null).getLong("positionMs"));
        resolve("NativePlayer", "play", null);
        assertTrue(resolve("NativePlayer", "getState", null).getBoolean("playing"));
        // Scaled to hundredths, 0.755 must come out as 76 on the player's integer volume, so it is
        // rounded and not truncated to 75.
        resolve("NativePlayer", "setVolume", new JSONObject().put("volume", 0.755));
        // Speed is clamped to 3 as with ExoPlayer.
        resolve("NativePlayer", "setSpeed", new JSONObject().put("speed", 5));
        Object mp = field(field(plugin(), "vlc"), "mp");
        assertEquals(76, (int) field(mp, "volume"));
        assertEquals(3f, (float) field(mp, "rate"), 0f);
    }

    @Test
    public void setFitSizesTheSurfaceFromFrameAndVideo() throws Exception {
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.tone()));
        NativePlayerPlugin plugin = plugin();
        FrameLayout frame = field(plugin, "frame");
        SurfaceView surface = field(plugin, "surface");
        // The surface can only be sized once the frame has a size.
        assertTrue(pump(5000, () -> frame.getWidth() > 0 && frame.getHeight() > 0));
        // What onVideoSizeChanged records: Robolectric gives the player no surface to report it.
        java.lang.reflect.Field w = NativePlayerPlugin.class.getDeclaredField("videoWidth");
        java.lang.reflect.Field h = NativePlayerPlugin.class.getDeclaredField("videoHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        // A 1600 x 100 video has an aspect ratio of 16:1.
        w.setInt(plugin, 1600);
        h.setInt(plugin, 100);
        int fw = frame.getWidth(), fh = frame.getHeight();
        for (String mode : new String[] {"contain", "cover", "fill"}) {
            resolve("NativePlayer", "setFit", new JSONObject().put("mode", mode));
            ViewGroup.LayoutParams lp = surface.getLayoutParams();
            // For a 480 x 800 frame: contain gives 480 x 30 (width kept, height 480/16), cover
            // gives 12800 x 800 (height kept, width 800*16), fill gives 480 x 800.
            int[] expected = mode.equals("contain") ? new int[] {fw, Math.round(fw / 16f)}
                    : mode.equals("cover") ? new int[] {fh * 16, fh} : new int[] {fw, fh};
            assertEquals(mode, expected[0], lp.width);
            assertEquals(mode, expected[1], lp.height);
        }
    }

    @Test
    public void tracksSelectByFlatIndexAndSubtitlesFollowStyleAndTiming() throws Exception {
        // The cues listener is registered before the load, so the first cue event is captured.
        String cues = listen("NativePlayer", "cues");
        resolve("NativePlayer", "load", new JSONObject().put("url", tracks()));
        JSONObject st = stateWhen(s -> "ready".equals(s.optString("state")));
        assertEquals(2, st.getJSONArray("audioTracks").length());
        assertEquals(1, st.getJSONArray("textTracks").length());
        // By default the first audio track is active and no text track is, shown as -1.
        assertEquals(0, st.getInt("activeAudio"));
        assertEquals(-1, st.getInt("activeText"));

        resolve("NativePlayer", "pause", null);
        resolve("NativePlayer", "selectAudio", new JSONObject().put("index", 1));
        resolve("NativePlayer", "selectText", new JSONObject().put("index", 0));
        // Selections take effect asynchronously, so the state is polled until both show up.
        st = stateWhen(s -> s.optInt("activeAudio") == 1 && s.optInt("activeText") == 0);
        assertEquals(1, st.getInt("activeAudio"));
        assertEquals(0, st.getInt("activeText"));

        // 1.5 s falls inside the second cue, 1.0 to 1.8 s.
        resolve("NativePlayer", "seek", new JSONObject().put("ms", 1500));
        assertEquals("two", stateWhen(s -> "two".equals(s.optString("cueText"))).getString("cueText"));
        assertTrue(pump(5000, () -> !events(cues).isEmpty()));
        // The cue event carries its start and end in seconds, so the cue shown at 1.5 s gives 1.0
        // and 1.8.
        JSONArray times = events(cues).get(0).getJSONArray("times");
        assertEquals(1.0, times.getDouble(0), 0.001);
        assertEquals(1.8, times.getDouble(1), 0.001);
        // Subtitles one second early: at 0.5 s the cue of 1.5 s shows.
        resolve("NativePlayer", "setSubtitleTiming", new JSONObject().put("offset", -1));
        resolve("NativePlayer", "seek", new JSONObject().put("ms", 500));
        // Requiring positionMs of exactly 500 keeps the state from before the seek from matching.
        assertEquals("two", stateWhen(s -> s.optLong("positionMs") == 500 && "two".equals(s.optString("cueText"))).getString("cueText"));
        // With no offset, 0.5 s falls in the first cue, 0 to 0.8 s, so "one" shows.
        resolve("NativePlayer", "setSubtitleTiming", new JSONObject().put("offset", 0));
        assertEquals("one", stateWhen(s -> "one".equals(s.optString("cueText"))).getString("cueText"));

        // Index -1 turns text off, and activeText goes back to -1.
        resolve("NativePlayer", "selectText", new JSONObject().put("index", -1));
        assertEquals(-1, stateWhen(s -> s.optInt("activeText") == -1).getInt("activeText"));

        // A scale of 2 doubles the default text-size fraction of 0.0533, and bottom 0.2 comes out
        // as a bottom margin of 0.12 of the frame's height, rounded.
        resolve("NativePlayer", "setSubtitleStyle", new JSONObject().put("scale", 2).put("bottom", 0.2));
        FrameLayout frame = field(plugin(), "frame");
        SubtitleView subtitles = field(plugin(), "subtitles");
        assertEquals(0.0533f * 2, (float) field(subtitles, "defaultTextSize"), 0.0001f);
        assertEquals(Math.round(frame.getHeight() * 0.12f),
                ((FrameLayout.LayoutParams) subtitles.getLayoutParams()).bottomMargin);
    }

    @Test
    public void stopRemovesThePlayerAndRestoresTheBackground() throws Exception {
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.tone()));
        ViewGroup parent = (ViewGroup) webView.getParent();
        // While a player is loaded the page's WebView is transparent and the player's frame sits
        // in the WebView's parent.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        FrameLayout frame = field(plugin(), "frame");
        assertEquals(parent, frame.getParent());
        // stop detaches the frame, releases the player so the field is null, makes the page black
        // again and returns the state to idle.
        resolve("NativePlayer", "stop", null);
        assertNull(frame.getParent());
        assertNull(field(plugin(), "player"));
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertEquals("idle", resolve("NativePlayer", "getState", null).getString("state"));
    }
}
