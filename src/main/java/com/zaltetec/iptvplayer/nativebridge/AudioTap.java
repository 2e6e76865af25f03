package com.zaltetec.iptvplayer.nativebridge;

import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Receives decoded PCM (from the player's TeeAudioProcessor, or from PassthroughTap for audio that
 * is passed through) and hands it on in one fixed format: mono 16-bit little-endian PCM at
 * {@link #OUT_RATE} Hz for the "pcm" event, and short-window energies for the "energy" event.
 */
final class AudioTap implements TeeAudioProcessor.AudioBufferSink {

    interface Listener {
        /** A new session starts; the next chunk has sessionStart set. */
        void onFlush();
        void onChunk(byte[] bytes, boolean sessionStart);
        void onEnergy(float[] energies, long mediaTimeUs, boolean centre);
    }

    /** Output rate of the PCM and of the energy windows, the rate FfmpegTapDecoder decodes to. */
    static final int OUT_RATE = 8000;
    /** 20 ms energy windows: short enough to follow the onset of speech. */
    static final int WINDOW_SAMPLES = OUT_RATE / 50;
    /** 25 windows (half a second) per energy event. */
    static final int WINDOWS_PER_BATCH = 25;

    volatile boolean enabled;
    volatile boolean pcmWanted;
    volatile boolean energyWanted;

    private final Listener listener;

    // Input format of the current session.
    private int inRate;
    private int channels;
    private int encoding = C.ENCODING_INVALID;
    private boolean mixAndCentre;
    private boolean active; // enabled when the last PCM came in
    private boolean sessionStart;

    // Resampling to OUT_RATE: input frames are averaged into each output sample. phase counts
    // OUT_RATE per input frame; each inRate of it is one output sample.
    private long phase;
    private double programmeSum, centreSum;
    private int summed;

    // Media time: baseUs is the time of the sample counted as sinceBase = 0.
    private long baseUs;
    private long sinceBase;

    // Energy: the window being filled and the batch of finished windows.
    private double windowSquares;
    private int windowFill;
    private final float[] batch = new float[WINDOWS_PER_BATCH];
    private int batchFill;
    private long batchStartUs;

    AudioTap(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void flush(int sampleRateHz, int channelCount, int encoding) {
        flush(sampleRateHz, channelCount, encoding, false);
    }

    /**
     * Starts a new session with this input format. With mixAndCentre the input is stereo: the
     * programme downmix in channel 0 and the centre channel alone in channel 1.
     */
    synchronized void flush(int sampleRateHz, int channelCount, int encoding, boolean mixAndCentre) {
        this.inRate = sampleRateHz;
        this.channels = channelCount;
        this.encoding = encoding;
        this.mixAndCentre = mixAndCentre;
        // The media time stays: the player's sink may flush its processors after the time of the
        // PCM that follows was offered.
        if (enabled) startSession();
        else active = false;
    }

    /** The stream time of the PCM that follows. */
    synchronized void offerPresentationTime(long timeUs) {
        baseUs = timeUs;
        sinceBase = 0;
    }

    @Override
    public synchronized void handleBuffer(ByteBuffer buffer) {
        if (!enabled) {
            active = false;
            return;
        }
        if (!active) startSession();
        int bytesPerSample = encoding == C.ENCODING_PCM_16BIT ? 2 : encoding == C.ENCODING_PCM_FLOAT ? 4 : 0;
        if (bytesPerSample == 0 || channels <= 0 || inRate <= 0) return;
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        boolean wantPcm = pcmWanted;
        boolean wantEnergy = energyWanted;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int frameBytes = bytesPerSample * channels;
        while (in.remaining() >= frameBytes) {
            double all = 0;
            double first = 0, second = 0;
            for (int c = 0; c < channels; c++) {
                double v = bytesPerSample == 2 ? in.getShort() / 32768.0 : in.getFloat();
                all += v;
                if (c == 0) first = v;
                else if (c == 1) second = v;
            }
            programmeSum += mixAndCentre ? first : all / channels;
            centreSum += mixAndCentre ? second : all / channels;
            summed++;
            phase += OUT_RATE;
            if (phase < inRate) continue;
            double programme = programmeSum / summed;
            double centre = centreSum / summed;
            programmeSum = 0;
            centreSum = 0;
            summed = 0;
            for (; phase >= inRate; phase -= inRate) {
                if (wantPcm) {
                    int s = (int) Math.round(Math.max(-1, Math.min(1, programme)) * 32767);
                    pcm.write(s & 0xFF);
                    pcm.write((s >> 8) & 0xFF);
                }
                if (wantEnergy) addEnergy(centre);
                sinceBase++;
            }
        }
        if (pcm.size() > 0) {
            listener.onChunk(pcm.toByteArray(), sessionStart);
            sessionStart = false;
        }
    }

    private void startSession() {
        active = true;
        sessionStart = true;
        phase = 0;
        programmeSum = 0;
        centreSum = 0;
        summed = 0;
        windowSquares = 0;
        windowFill = 0;
        batchFill = 0;
        listener.onFlush();
    }

    private void addEnergy(double sample) {
        if (windowFill == 0 && batchFill == 0) {
            batchStartUs = baseUs + sinceBase * 1_000_000L / OUT_RATE;
        }
        windowSquares += sample * sample;
        if (++windowFill < WINDOW_SAMPLES) return;
        batch[batchFill++] = (float) Math.sqrt(windowSquares / WINDOW_SAMPLES);
        windowSquares = 0;
        windowFill = 0;
        if (batchFill == WINDOWS_PER_BATCH) {
            listener.onEnergy(batch.clone(), batchStartUs, mixAndCentre);
            batchFill = 0;
        }
    }
}
