/*
 * Tests AudioTap two ways. The first plays a generated WAV through the NativePlayer plug-in until
 * it ends and checks the pcm and energy events. The second drives an AudioTap directly with
 * hand-built buffers and a recording Listener to check disabling, resampling, channel mixing,
 * session flags and energy timing.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.media3.common.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AudioTapTest extends AppTestBase {

    @Test
    public void tapsSendPcmAt8kHzAndEnergiesThatFollowTheAudio() throws Exception {
        // 44.1 kHz stereo: one loud second, then one silent second.
        TestMedia.make("loud-quiet.wav", "-f", "lavfi", "-i",
                "aevalsrc=exprs=if(lt(t\\,1)\\,0.8*sin(2*PI*440*t)\\,0)|if(lt(t\\,1)\\,0.8*sin(2*PI*440*t)\\,0):s=44100:d=2",
                "-c:a", "pcm_s16le");
        // Listeners are registered before load so that the first chunk and batch are caught.
        String pcm = listen("NativePlayer", "pcm");
        String energy = listen("NativePlayer", "energy");
        String state = listen("NativePlayer", "state");
        resolve("NativePlayer", "setAudioTap", new JSONObject().put("enabled", true));
        resolve("NativePlayer", "setSyncTap", new JSONObject().put("enabled", true));
        resolve("NativePlayer", "load", new JSONObject().put("url", TestMedia.url("loud-quiet.wav")));
        assertTrue(pump(20_000, () -> events(state).stream().anyMatch(e -> "ended".equals(e.optString("state")))));

        List<JSONObject> chunks = events(pcm);
        assertTrue(chunks.get(0).getBoolean("reset"));
        assertEquals(0, chunks.get(0).getLong("startMs"));
        int bytes = 0;
        for (JSONObject c : chunks) {
            if (c != chunks.get(0)) assertFalse(c.getBoolean("reset"));
            bytes += Base64.decode(c.getString("data"), Base64.DEFAULT).length;
        }
        // 88200 input frames at 44.1 kHz give 88200 × 8000 / 44100 = 16000 output samples, 2 bytes
        // each.
        assertEquals("two seconds of 8 kHz 16-bit mono", 2 * 8000 * 2, bytes);

        List<JSONObject> batches = events(energy);
        // Two seconds in 0.5 s batches make four, batch b starting at b × 500 ms; centre is false
        // because the player's tap is not mixAndCentre.
        assertEquals(4, batches.size());
        for (int b = 0; b < 4; b++) {
            JSONObject e = batches.get(b);
            assertEquals(b * 500.0, e.getDouble("startMs"), 0.01);
            assertFalse(e.getBoolean("centre"));
            JSONArray values = e.getJSONArray("energies");
            assertEquals(25, values.length());
            // RMS of a 0.8 sine is 0.57; the second second is silent.
            for (int i = 0; i < values.length(); i++) assertEquals(b < 2 ? 0.57 : 0, values.getDouble(i), 0.015);
        }
    }

    /** Float input at 48 kHz; PassthroughTap's mixAndCentre stereo; nothing while disabled. */
    @Test
    public void convertsAnyPcmToMono8kHzAndTakesEnergyFromTheCentre() {
        // Each callback is recorded in order as an Object[] so indices can be checked.
        List<Object[]> heard = new ArrayList<>();
        AudioTap tap = new AudioTap(new AudioTap.Listener() {
            @Override public void onFlush() { heard.add(new Object[] {"flush"}); }
            @Override public void onChunk(byte[] bytes, boolean sessionStart) { heard.add(new Object[] {bytes, sessionStart}); }
            @Override public void onEnergy(float[] e, long timeUs, boolean centre) { heard.add(new Object[] {e, timeUs, centre}); }
        });
        tap.flush(48000, 2, C.ENCODING_PCM_FLOAT);
        tap.handleBuffer(floats(48000, 0.5f, -0.5f));
        // While disabled, flush only clears active and handleBuffer returns early, so not even
        // onFlush is heard.
        assertTrue("disabled, yet heard " + heard.size(), heard.isEmpty());

        tap.enabled = tap.pcmWanted = true;
        // Enabled now, flush starts a session at once, which is the "flush" entry.
        tap.flush(48000, 2, C.ENCODING_PCM_FLOAT);
        tap.handleBuffer(floats(4800, 0.5f, 0.25f));
        assertEquals("flush", heard.get(0)[0]);
        byte[] out = (byte[]) heard.get(1)[0];
        assertTrue((Boolean) heard.get(1)[1]);
        // Phase grows 8000 per frame and reaches 48000 every 6 frames, so 4800 frames give 800
        // samples, 1600 bytes.
        assertEquals("0.1 s at 8 kHz, 16-bit", 1600, out.length);
        ByteBuffer samples = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // (0.5 + 0.25) / 2 = 0.375; byte offset 798 is sample 399.
        assertEquals("the mean of both channels", Math.round(0.375 * 32767), samples.getShort(798));
        tap.handleBuffer(floats(480, 0.5f, 0.25f));
        // A second buffer in the same session clears the sessionStart flag.
        assertFalse((Boolean) heard.get(2)[1]);

        // Downmix in channel 0 (the programme, for PCM), centre alone in channel 1 (for energy).
        heard.clear();
        tap.pcmWanted = false;
        tap.energyWanted = true;
        // At 8 kHz input, phase reaches inRate on every frame, so each frame is one output sample
        // with no averaging.
        tap.flush(8000, 2, C.ENCODING_PCM_16BIT, true);
        tap.offerPresentationTime(2_000_000);
        ByteBuffer in = ByteBuffer.allocate(8000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The centre alternates ±8192, ±0.25, so each 160-sample window has RMS 0.25; channel 0
        // holds 0.5.
        for (int i = 0; i < 8000; i++) in.putShort((short) 16384).putShort((short) (i % 2 == 0 ? 8192 : -8192));
        in.flip();
        tap.handleBuffer(in);
        // 8000 samples make 50 windows of 160, two batches of 25; each batch spans 4000 samples,
        // so the second starts 0.5 s after the offered 2 s.
        assertEquals("flush, then one batch a half second", 3, heard.size());
        assertEquals(2_000_000L, heard.get(1)[1]);
        assertEquals(2_500_000L, heard.get(2)[1]);
        assertEquals(true, heard.get(1)[2]);
        assertEquals(0.25f, ((float[]) heard.get(1)[0])[0], 0.001f);

        tap.pcmWanted = true;
        tap.flush(8000, 2, C.ENCODING_PCM_16BIT, true);
        tap.handleBuffer(ByteBuffer.wrap(new byte[] {0, 0x40, 0, 0x20}));
        byte[] programme = (byte[]) heard.get(heard.size() - 1)[0];
        // Programme comes from channel 0 alone: round(0.5 × 32767) = 16384.
        assertEquals(16384, ByteBuffer.wrap(programme).order(ByteOrder.LITTLE_ENDIAN).getShort(0), 1);
    }

    /**
     * Interleaved stereo float frames, 8 bytes each, flipped for reading.
     */
    private static ByteBuffer floats(int frames, float left, float right) {
        ByteBuffer b = ByteBuffer.allocate(frames * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) b.putFloat(left).putFloat(right);
        b.flip();
        return b;
    }
}
