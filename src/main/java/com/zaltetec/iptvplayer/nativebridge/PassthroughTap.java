/*
 * Forwards every AudioSink call to the wrapped sink and also feeds an AudioTap with presentation
 * times, and for Dolby input that reaches the sink still compressed, with PCM decoded from a copy
 * of each buffer. handleBuffer runs on the caller's thread, while codec creation, decoding and
 * teardown run in tasks posted to one private HandlerThread, so codec, ffmpeg, mime, sampleRate,
 * channels and the FFmpeg counters are touched only there. configure, flush, reset and release
 * post their matching reset work to that thread, so it runs in call order with the decode tasks.
 * FFmpeg is tried first; once it fails to start, MediaCodec is used instead, and after too many
 * failed FFmpeg writes or any codec exception mime becomes null, so decoding stops until the next
 * configure.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Forwarding audio sink that, while AC3/E-AC3/E-AC3-JOC audio is passed through, copies the
 * compressed bitstream and decodes it on a background thread so the AudioTap still receives
 * PCM. Decoding uses the FFmpeg tap decoder when a path is given, else the framework
 * MediaCodec decoder.
 */
final class PassthroughTap extends ForwardingAudioSink {

  /**
   * The sixth failed FFmpeg write turns tap decoding off for the current format.
   */
  private static final int MAX_FFMPEG_RESTARTS = 5;
  /**
   * Subtracted from the first time offered when an FFmpeg decoder starts, e.g. 1,000,000 µs
   * becomes 872,000 µs.
   */
  private static final long AAC_PRIMING_US = 128_000L;

  private final AudioTap tap;
  private final String ffmpegPath;
  private final HandlerThread thread = new HandlerThread("passthrough-tap");
  private final Handler codecHandler;

  private String mime;
  private int sampleRate;
  private int channels;
  /**
   * Both volatile fields are set from sink calls and read in handleBuffer, outside the codec
   * thread.
   */
  private volatile boolean passthrough;
  private volatile long outputStreamOffsetUs;
  /**
   * Tracks tap.enabled across calls; each toggle releases the decoders, so decoding restarts with
   * a fresh tap baseline.
   */
  private boolean tapWasEnabled;
  private MediaCodec codec;
  private FfmpegTapDecoder ffmpeg;
  private boolean ffmpegFailed;
  private int ffmpegRestarts;
  /**
   * The last and seen pairs identify a buffer by reference and time: the last pair stops a buffer
   * being decoded twice, the seen pair stops its time being offered twice.
   */
  private ByteBuffer lastBuffer;
  private long lastPts = C.TIME_UNSET;
  private ByteBuffer seenBuffer;
  private long seenPts = C.TIME_UNSET;

  PassthroughTap(AudioSink sink, AudioTap tap, String ffmpegPath) {
    super(sink);
    this.tap = tap;
    this.ffmpegPath = ffmpegPath;
    thread.start();
    // Every task posted through this handler runs one at a time on the tap thread.
    codecHandler = new Handler(thread.getLooper());
  }

  private static boolean dolby(String mime) {
    return MimeTypes.AUDIO_AC3.equals(mime)
        || MimeTypes.AUDIO_E_AC3.equals(mime)
        || MimeTypes.AUDIO_E_AC3_JOC.equals(mime);
  }

  @Override
  public void configure(Format inputFormat, int specifiedBufferSize, @Nullable int[] outputChannels)
      throws ConfigurationException {
    super.configure(inputFormat, specifiedBufferSize, outputChannels);
    String mime = inputFormat.sampleMimeType;
    // JOC input is decoded as plain E-AC3, so "audio/eac3-joc" becomes "audio/eac3".
    String codecMime = MimeTypes.AUDIO_E_AC3_JOC.equals(mime) ? MimeTypes.AUDIO_E_AC3 : mime;
    int sampleRate = inputFormat.sampleRate;
    int channels = inputFormat.channelCount;
    // Set at once on the caller's thread so the next handleBuffer sees it before the posted task
    // runs.
    passthrough = dolby(mime);
    codecHandler.post(
        () -> {
          releaseCodec();
          ffmpegFailed = false;
          ffmpegRestarts = 0;
          // Non-Dolby input or an unknown rate or channel count leaves mime null, and decode then
          // returns at once.
          if (dolby(mime) && sampleRate > 0 && channels > 0) {
            this.mime = codecMime;
            this.sampleRate = sampleRate;
            this.channels = channels;
          } else {
            this.mime = null;
          }
        });
  }

  @Override
  public void setOutputStreamOffsetUs(long outputStreamOffsetUs) {
    this.outputStreamOffsetUs = outputStreamOffsetUs;
    super.setOutputStreamOffsetUs(outputStreamOffsetUs);
  }

  @Override
  public boolean handleBuffer(
      ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
      throws InitializationException, WriteException {
    if (tap.enabled != tapWasEnabled) {
      tapWasEnabled = tap.enabled;
      codecHandler.post(this::releaseCodec);
    }
    // the same buffer is handed in again until it has been consumed; offer its time only once
    boolean firstOffer = !(buffer == seenBuffer && presentationTimeUs == seenPts);
    seenBuffer = buffer;
    seenPts = presentationTimeUs;
    // During passthrough, times come from the decoders' output instead.
    if (firstOffer && !passthrough) {
      tap.offerPresentationTime(presentationTimeUs - outputStreamOffsetUs);
    }
    // Empty buffers and buffers already copied are not decoded again.
    if (tap.enabled
        && passthrough
        && !(buffer == lastBuffer && presentationTimeUs == lastPts)
        && buffer.hasRemaining()) {
      lastBuffer = buffer;
      lastPts = presentationTimeUs;
      // the buffer may be reused after return — copy before handing to the codec thread
      ByteBuffer dup = buffer.duplicate();
      byte[] copy = new byte[dup.remaining()];
      dup.get(copy);
      // Offsets are removed so the tap sees stream times, e.g. 10,500,000 µs with offset
      // 10,000,000 µs gives 500,000 µs.
      long decodePts = presentationTimeUs - outputStreamOffsetUs;
      codecHandler.post(() -> decode(copy, decodePts));
    }
    // The buffer always reaches the wrapped sink unchanged; its return value says whether it was
    // consumed.
    return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
  }

  @Override
  public void flush() {
    super.flush();
    // Clearing lets the first buffer after a flush be offered and decoded even when it is the same
    // object with the same time.
    lastBuffer = null;
    lastPts = C.TIME_UNSET;
    seenBuffer = null;
    seenPts = C.TIME_UNSET;
    codecHandler.post(
        () -> {
          // FFmpeg is closed, not flushed, so the next decode starts a new one and rebaselines the
          // tap itself.
          releaseFfmpeg();
          if (codec != null) {
            try {
              codec.flush();
            } catch (RuntimeException e) {
              releaseCodec();
            }
          }
          // re-baseline the tap for the flushed framework decoder
          if (mime != null && codec != null) {
            tap.flush(sampleRate, channels, C.ENCODING_PCM_16BIT, false);
          }
        });
  }

  @Override
  public void release() {
    super.release();
    codecHandler.post(
        () -> {
          releaseCodec();
          // quitSafely follows releaseCodec, so tasks queued earlier still run first.
          thread.quitSafely();
        });
  }

  @Override
  public void reset() {
    super.reset();
    codecHandler.post(this::releaseCodec);
  }

  private void decode(byte[] data, long presentationTimeUs) {
    if (mime == null || !tap.enabled) return;
    if (ffmpegPath != null && !ffmpegFailed) {
      // The mixed output is used only for 6-channel input when the tap wants energy; a change in
      // either recreates the decoder.
      boolean mixAndCentre = tap.energyWanted && channels == 6;
      if (ffmpeg != null && ffmpeg.mixAndCentre != mixAndCentre) releaseFfmpeg();
      if (ffmpeg == null) {
        try {
          ffmpeg =
              new FfmpegTapDecoder(
                  ffmpegPath, !MimeTypes.AUDIO_AC3.equals(mime), mixAndCentre, codecHandler, tap);
          // The tap is rebaselined to FfmpegTapDecoder.RATE with 2 channels when mixing, otherwise
          // 1.
          tap.flush(FfmpegTapDecoder.RATE, mixAndCentre ? 2 : 1, C.ENCODING_PCM_16BIT, mixAndCentre);
          tap.offerPresentationTime(presentationTimeUs - AAC_PRIMING_US);
        } catch (Exception e) {
          ffmpegFailed = true;
        }
      }
      if (ffmpeg != null) {
        if (ffmpeg.write(data)) return;
        // a failed write restarts FFmpeg on the next frame; give up after too many restarts
        releaseFfmpeg();
        if (++ffmpegRestarts > MAX_FFMPEG_RESTARTS) mime = null;
        return;
      }
    }
    try {
      if (codec == null) {
        // The framework decoder is created on the first frame that reaches this path.
        codec = MediaCodec.createDecoderByType(mime);
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        codec.configure(format, null, null, 0);
        codec.start();
        tap.flush(sampleRate, channels, C.ENCODING_PCM_16BIT, false);
      }
      // Waits up to 10 ms for an input slot; if none frees up, this frame is not queued.
      int inputIndex = codec.dequeueInputBuffer(10_000L);
      if (inputIndex >= 0) {
        ByteBuffer in = codec.getInputBuffer(inputIndex);
        if (in != null) {
          ((Buffer) in).clear();
          // Data longer than the input buffer is cut to its capacity.
          int size = Math.min(in.remaining(), data.length);
          in.put(data, 0, size);
          codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
        }
      }
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (true) {
        // A timeout of 0 drains only the output that is already ready.
        int outputIndex = codec.dequeueOutputBuffer(info, 0L);
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat out = codec.getOutputFormat();
          // The tap is rebaselined to the rate and channel count the decoder actually produces.
          tap.flush(out.getInteger(MediaFormat.KEY_SAMPLE_RATE),
              out.getInteger(MediaFormat.KEY_CHANNEL_COUNT), C.ENCODING_PCM_16BIT, false);
          continue;
        }
        // Other negative codes carry no buffer and are skipped.
        if (outputIndex < 0) continue;
        ByteBuffer out = codec.getOutputBuffer(outputIndex);
        if (out != null && info.size > 0) {
          ((Buffer) out).position(info.offset);
          ((Buffer) out).limit(info.offset + info.size);
          tap.offerPresentationTime(info.presentationTimeUs);
          tap.handleBuffer(out);
        }
        // Every dequeued buffer goes back to the codec, with nothing rendered.
        codec.releaseOutputBuffer(outputIndex, false);
      }
    } catch (Exception e) {
      // unsupported bitstream / dead codec: stop trying
      releaseCodec();
      this.mime = null;
    }
  }

  private void releaseFfmpeg() {
    if (ffmpeg != null) {
      ffmpeg.close();
      ffmpeg = null;
    }
  }

  /**
   * Also closes FFmpeg; a failing stop is ignored so release still runs.
   */
  private void releaseCodec() {
    releaseFfmpeg();
    if (codec != null) {
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      codec.release();
      codec = null;
    }
  }
}
