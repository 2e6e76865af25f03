/*
 * Supplies HLS chunk extractors that hide audio-description audio streams inside MPEG-TS segments
 * and pass every other kind of chunk to media3's default handling. For each chunk, createExtractor
 * first peeks 189 bytes. When both byte 0 and byte 188 hold the TS sync byte, it builds an
 * HLS-mode TsExtractor whose payload reader factory gives no reader to audio streams tagged "ads",
 * "qad" or "nar". Any other input goes unchanged to a DefaultHlsExtractorFactory. The peek
 * position is reset after probing, so whichever extractor is chosen sees the chunk from its first
 * byte.
 */
package com.zaltetec.iptvplayer.nativebridge;

import android.net.Uri;
import android.util.SparseArray;

import androidx.media3.common.Format;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ProgrammeAudioHlsExtractorFactory implements HlsExtractorFactory {
    /**
     * Receives every chunk the probe rejects, with all arguments passed through unchanged.
     */
    private final HlsExtractorFactory fallback = new DefaultHlsExtractorFactory();

    @Override
    public HlsMediaChunkExtractor createExtractor(
        Uri uri,
        Format format,
        List<Format> muxedCaptionFormats,
        TimestampAdjuster timestampAdjuster,
        Map<String, List<String>> responseHeaders,
        ExtractorInput extractorInput,
        PlayerId playerId
    ) throws IOException {
        // Probing only peeks and consumes nothing. A chunk that passes replaces the default TS
        // handling, so the custom payload reader factory can filter streams.
        if (looksLikeTransportStream(extractorInput)) {
            // The timestampAdjuster passed in here is the same one given to the wrapper below, so
            // sample times from this chunk follow the player's timestamp adjustment.
            TsExtractor extractor = new TsExtractor(
                TsExtractor.MODE_HLS,
                timestampAdjuster,
                new ProgrammeAudioOnly(muxedCaptionFormats)
            );
            // Wraps the extractor in media3's HLS chunk adapter, so the player drives it like any
            // extractor from the default factory.
            return new BundledHlsMediaChunkExtractor(extractor, format, timestampAdjuster);
        }
        return fallback.createExtractor(
            uri,
            format,
            muxedCaptionFormats,
            timestampAdjuster,
            responseHeaders,
            extractorInput,
            playerId
        );
    }

    // Un TS empieza con el byte de sincronía y lo repite al inicio del paquete siguiente.
    private static boolean looksLikeTransportStream(ExtractorInput extractorInput) throws IOException {
        // One packet plus one byte, 188 + 1 = 189, is enough to see the sync byte that starts the
        // second packet at index 188.
        byte[] probe = new byte[TsExtractor.TS_PACKET_SIZE + 1];
        try {
            // With allowEndOfInput set to true, an empty chunk returns false; one with data but
            // shorter than 189 bytes throws EOFException. Both fall through to the default factory.
            if (!extractorInput.peekFully(probe, 0, probe.length, true)) {
                return false;
            }
            // & 0xFF turns the signed Java byte into 0–255 before it is compared with the int
            // constant.
            return (probe[0] & 0xFF) == TsExtractor.TS_SYNC_BYTE
                && (probe[TsExtractor.TS_PACKET_SIZE] & 0xFF) == TsExtractor.TS_SYNC_BYTE;
        } catch (EOFException e) {
            return false;
        } finally {
            // Runs on every path, including the EOF catch, so the chosen extractor's own peeks
            // start again at the chunk's first byte.
            extractorInput.resetPeekPosition();
        }
    }

    /**
     * Matches after trimming and lower-casing with Locale.ROOT, so " ADS" and "Nar" both match. A
     * null language counts as programme audio and is kept.
     */
    private static boolean isAudioDescription(String language) {
        if (language == null) {
            return false;
        }
        String normalized = language.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("ads")
            || normalized.equals("qad")
            || normalized.equals("nar");
    }

    /**
     * Delegates everything to the default reader factory except audio streams with an
     * audio-description code. Splice info streams are ignored in both constructor branches.
     */
    private static final class ProgrammeAudioOnly implements TsPayloadReader.Factory {
        private final DefaultTsPayloadReaderFactory inner;

        ProgrammeAudioOnly(List<Format> muxedCaptionFormats) {
            // A null or empty list uses the constructor without caption formats. Otherwise the
            // muxed caption formats are passed on, so closed captions are still read.
            if (muxedCaptionFormats == null || muxedCaptionFormats.isEmpty()) {
                inner = new DefaultTsPayloadReaderFactory(
                    DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                );
            } else {
                inner = new DefaultTsPayloadReaderFactory(
                    DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM,
                    muxedCaptionFormats
                );
            }
        }

        @Override
        public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
            return inner.createInitialPayloadReaders();
        }

        @Override
        public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
            // Both tests are needed: a non-audio stream tagged with one of these codes still gets
            // a reader. Returning null makes the extractor skip that elementary stream.
            if (isAudioStreamType(streamType) && isAudioDescription(esInfo.language)) {
                return null;
            }
            return inner.createPayloadReader(streamType, esInfo);
        }

        /**
         * Audio stream types outside this list reach the default factory even when tagged with an
         * audio-description code.
         */
        private static boolean isAudioStreamType(int streamType) {
            return streamType == TsExtractor.TS_STREAM_TYPE_MPA
                || streamType == TsExtractor.TS_STREAM_TYPE_MPA_LSF
                || streamType == TsExtractor.TS_STREAM_TYPE_AAC_ADTS
                || streamType == TsExtractor.TS_STREAM_TYPE_AAC_LATM
                || streamType == TsExtractor.TS_STREAM_TYPE_AC3
                || streamType == TsExtractor.TS_STREAM_TYPE_E_AC3
                || streamType == TsExtractor.TS_STREAM_TYPE_DTS;
        }
    }
}
