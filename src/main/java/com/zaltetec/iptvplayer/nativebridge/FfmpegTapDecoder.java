package com.zaltetec.iptvplayer.nativebridge;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes AC-3 / E-AC-3 audio via ffmpeg: the frames written to ffmpeg's
 * stdin come out as low-rate ADTS AAC, which a software MediaCodec decoder
 * turns into PCM for the {@link AudioTap}.
 */
final class FfmpegTapDecoder {
    private static final String TAG = "OndalyAudioTap";
    /**
     * RATE feeds ffmpeg's -ar, the decoder format and the timestamps. The csd-0 bytes have to
     * describe the same rate.
     */
    static final int RATE = 8000;

    private final Process process;
    private final OutputStream stdin;
    private final AudioTap tap;
    private final Handler codecHandler; /* PCM is handed to the tap on this thread */
    private volatile boolean closed;
    volatile boolean failed;
    /* the tail of ffmpeg's stderr, logged when ffmpeg stops. */
    private volatile String errTail = "";
    /**
     * true selects stereo ffmpeg output and a stereo decoder. false selects mono.
     */
    final boolean mixAndCentre;

    FfmpegTapDecoder(String ffmpeg, boolean eAc3, boolean mix,
                     Handler codecHandler, AudioTap tap) throws IOException {
        this.codecHandler = codecHandler;
        this.tap = tap;
        this.mixAndCentre = mix;
        // Checked before ffmpeg starts, so a failure here leaves no process behind.
        String decoder = softwareAacDecoder();
        if (decoder == null) {
            /* without a software AAC decoder the output could not be
             * decoded, so fail at the source. */
            throw new IOException("no software AAC decoder");
        }
        // The input format is forced because a pipe has no name to probe by. The small probe and
        // zero analysis let output start quickly.
        List<String> command = new ArrayList<>(Arrays.asList(
            ffmpeg, "-hide_banner", "-loglevel", "error",
            "-probesize", "32768", "-analyzeduration", "0",
            "-f", eAc3 ? "eac3" : "ac3", "-i", "pipe:0", "-vn"));
        if (mix) {
            /* stereo output: a weighted downmix in the left channel, the
             * centre channel alone in the right. */
            command.addAll(Arrays.asList("-af",
                "pan=stereo|c0=0.20711*c0+0.20711*c1+0.29289*c2+0.14645*c4+0.14645*c5|c1=c2",
                "-ar", String.valueOf(RATE),
                "-c:a", "aac", "-b:a", "64k"));
        } else {
            command.addAll(Arrays.asList("-ac", "1", "-ar", String.valueOf(RATE),
                "-c:a", "aac", "-b:a", "32k"));
        }
        // ADTS headers let readLoop find frame boundaries in the byte stream.
        command.addAll(Arrays.asList("-f", "adts", "pipe:1"));
        process = new ProcessBuilder(command).start();
        stdin = process.getOutputStream();

        // stderr is drained so a full pipe cannot stall ffmpeg. Only the last 600 characters are
        // kept.
        Thread err = new Thread(() -> {
            byte[] buf = new byte[1024];
            try (InputStream s = process.getErrorStream()) {
                for (int n; (n = s.read(buf)) > 0; ) {
                    // Under the lock that readLoop appends under, so neither overwrites the other.
                    synchronized (this) {
                        String tail = errTail + new String(buf, 0, n);
                        if (tail.length() > 600)
                            tail = tail.substring(tail.length() - 600);
                        errTail = tail;
                    }
                }
            } catch (IOException ignored) {}
        }, "ffmpeg-tap-err");
        err.setDaemon(true);
        err.start();

        Thread out = new Thread(() -> readLoop(decoder), "ffmpeg-tap-out");
        out.setDaemon(true);
        out.start();
    }

    /** The name of a software (OMX.google / c2.android) AAC decoder, or
     *  null if the device has none. */
    private static String softwareAacDecoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            String name = info.getName();
            if (!name.startsWith("OMX.google.") && !name.startsWith("c2.android.")) continue;
            for (String type : info.getSupportedTypes())
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equalsIgnoreCase(type)) return name;
        }
        return null;
    }

    /**
     * Returns false once ffmpeg is known to be gone. flush pushes each batch through at once.
     */
    boolean write(byte[] frames) {
        if (failed) return false;
        try {
            stdin.write(frames);
            stdin.flush();
            return true;
        } catch (IOException e) {
            failed = true; /* EPIPE: ffmpeg died, stop offering it work */
            logExit("write: " + e.getMessage());
            return false;
        }
    }

    void close() {
        // closed is set first so readLoop and the queued PCM posts drop their output instead of
        // reporting a failure.
        closed = true;
        try { stdin.close(); } catch (IOException ignored) {}
        process.destroy();
    }

    private void logExit(String note) {
        Integer code = null;
        // exitValue throws while the process still runs, in which case the code stays null.
        try { code = process.exitValue(); } catch (IllegalThreadStateException ignored) {}
        Log.w(TAG, "ffmpeg stopped (" + note + ", exit " + code + "): " + errTail.trim());
    }

    private void readLoop(String softwareDecoder) {
        MediaCodec codec = null;
        try (InputStream frames = process.getInputStream()) {
            codec = MediaCodec.createByCodecName(softwareDecoder);
            MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, RATE, mixAndCentre ? 2 : 1);
            /* AudioSpecificConfig: AAC-LC, 8 kHz, stereo (0x90) or mono (0x88). */
            byte channelConfig = (byte) (mixAndCentre ? 0x90 : 0x88); /* stereo : mono */
            format.setByteBuffer("csd-0", ByteBuffer.wrap(
                new byte[] { 0x15, channelConfig }));
            codec.configure(format, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] adts = new byte[7];
            Log.d(TAG, "ffmpeg tap started, decoder " + softwareDecoder);
            /* Synthetic timestamps: 1024 samples per AAC-LC frame. */
            long timeUs = 0;

            /* Read ADTS frames one by one and feed their payload, without
             * the header, to the decoder. */
            while (!closed) {
                // false means ffmpeg's output ended.
                if (!readFully(frames, adts, 0, 7)) break; /* ffmpeg exit */
                if ((adts[0] & 0xFF) != 0xFF || (adts[1] & 0xF0) != 0xF0)
                    throw new IOException("ADTS sync lost"); /* dies LOUD */
                // The protection_absent bit: 1 gives a 7-byte header, 0 a 9-byte header carrying a
                // CRC.
                int headerLength = (adts[1] & 1) == 0 ? 9 : 7;
                // 13-bit frame length including the header. For bytes 3 to 5 of 0x00, 0x1F, 0x20
                // it is (0x1F<<3)|1 = 249.
                int total = ((adts[3] & 3) << 11) | ((adts[4] & 0xFF) << 3)
                          | ((adts[5] & 0xE0) >> 5);
                // A length below the header size would make the reads below negative.
                if (total < 7) throw new IOException("bad ADTS length");
                byte[] aac = new byte[total];
                System.arraycopy(adts, 0, aac, 0, 7);
                if (!readFully(frames, aac, 7, total - 7)) break;

                // Waits up to 100 ms. If no input buffer comes free, this frame is dropped.
                int index = codec.dequeueInputBuffer(100_000);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer != null) {
                        buffer.clear();
                        buffer.put(aac, headerLength, total - headerLength);
                        codec.queueInputBuffer(index, 0, total - headerLength, timeUs, 0);
                        // 1024 * 1000000 / 8000 = 128000 µs per frame.
                        timeUs += (1024L * 1_000_000) / RATE;
                    }
                }
                int out;
                // Drains every ready output buffer without blocking. Negative status codes are
                // skipped.
                while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out < 0) continue;
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    if (buffer != null && info.size > 0) {
                        // Copied because the codec buffer is released at once while the tap uses
                        // the PCM later on another thread.
                        byte[] pcm = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(pcm);
                        codecHandler.post(() -> {
                            if (!closed) tap.handleBuffer(ByteBuffer.wrap(pcm));
                        });
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
        } catch (Exception e) {
            // The exception is appended so logExit shows it next to ffmpeg's stderr.
            if (!closed) synchronized (this) { errTail += " [" + e + "]"; }
        } finally {
            if (codec != null) {
                try { codec.stop(); } catch (RuntimeException ignored) {}
                codec.release();
            }
        }
        // An end caused by close() is silent. Any other end marks the decoder failed.
        if (!closed) {
            failed = true; /* ffmpeg died (probe gave up, bad input, …) */
            logExit("output ended");
        }
    }

    private static boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) return false;
            off += n;
            len -= n;
        }
        return true;
    }
}
