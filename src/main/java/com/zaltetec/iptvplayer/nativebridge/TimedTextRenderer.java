package com.zaltetec.iptvplayer.nativebridge;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.extractor.text.CueDecoder;
import androidx.media3.extractor.text.CuesWithTiming;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Render propio de TEXTO TEMPORIZADO: decodifica las muestras con CueDecoder, infiere
 * el fin de los cues que no lo traen (el inicio del siguiente) y entrega los cues
 * visibles al TextOutput del player, aplicando el desplazamiento y la velocidad de
 * setTiming().
 */
final class TimedTextRenderer extends BaseRenderer {

    interface CueTimesListener {
        /** Pares inicio/fin (en segundos, sin aplicar offset) de los subtítulos con fin ya conocido. */
        void onCueTimes(double[] startEndSecsPairs);
    }

    /**
     * One decoded sample: its cues and its times in the source timeline, before offset and rate
     * are applied.
     */
    private static final class Timed {
        final List<Cue> cues;
        final long startUs;        // relativo al stream
        long endUs;                // relativo al stream; puede inferirse del siguiente

        Timed(List<Cue> cues, long sUs, long eUs) {
            this.cues = cues; this.startUs = sUs; this.endUs = eUs;
        }
    }

    /** Margen tras el cual se descartan los cues ya terminados. */
    private static final long KEEP_BEHIND_US = 60_000_000;

    private final TextOutput output;
    private final Handler outputHandler;
    private final CueTimesListener cueTimes;

    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer buffer;
    private final CueDecoder cueDecoder = new CueDecoder();
    private final ArrayList<Timed> cues = new ArrayList<>(); // ordenados por startUs
    private final ArrayList<Timed> unsent = new ArrayList<>(); // leídos sin end conocido aún

    private boolean inputEnded;

    // Volátiles: los escribe setTiming desde otro hilo y los lee render.
    private volatile long offsetUs; // desplazamiento que se resta a la posición antes de aplicar rate
    private volatile double rate = 1.0; // fuera de (0.5, 2.0) se usa 1.0
    /** true hasta la siguiente publicación, que se hace aunque el set visible no cambie. */
    private volatile boolean timingChanged;
    private final ArrayList<Timed> shown = new ArrayList<>();

    TimedTextRenderer(TextOutput output, Looper outputLooper, CueTimesListener cueTimes) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
        this.outputHandler = new Handler(outputLooper);
        this.cueTimes = cueTimes;
        this.buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    /** Recibe el desplazamiento (segundos) y la velocidad actuales. */
    void setTiming(double audioDelaySecs, double audioRate) {
        // Example: a delay of 0.25 s gives offsetUs = 250000.
        this.offsetUs = Math.round(audioDelaySecs * 1_000_000.0);
        double r = audioRate;
        // The negated comparisons make NaN fail both tests. The bounds 0.5 and 2.0 themselves also
        // fall back to 1.0.
        if (!(r > 0.5) || !(r < 2.0)) r = 1.0;   // NaN o fuera de rango ⇒ 1.0
        this.rate = r;
        this.timingChanged = true;
    }

    @Override public String getName() { return "OndalyTimedText"; }

    @Override
    public int supportsFormat(Format format) {
        // Solo los cues ya codificados por media3 se decodifican aquí; otros textos se marcan
        // como subtipo no soportado.
        if (MimeTypes.APPLICATION_MEDIA3_CUES.equals(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }
        return RendererCapabilities.create(
            MimeTypes.isText(format.sampleMimeType) ? C.FORMAT_UNSUPPORTED_SUBTYPE
                                                    : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetKey) {
        // After a seek the stored cues no longer match the read position. Clearing also blanks the
        // screen, and resetting inputEnded lets reading resume.
        clear();
        inputEnded = false;
    }

    @Override
    protected void onDisabled() { clear(); }

    private void clear() {
        cues.clear();
        unsent.clear();
        if (!shown.isEmpty()) {
            shown.clear();
            // Publishes only when something was on screen, so repeated resets post nothing.
            publish(new ArrayList<>(), 0); // limpia cualquier cue en pantalla
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        readAhead();
        long t = positionUs - getStreamOffsetUs();
        // tiempo de la fuente tras deshacer el desplazamiento y la velocidad
        long rawT = (long) ((t - offsetUs) / rate);
        // Descarta los cues terminados hace más de KEEP_BEHIND_US:
        while (!cues.isEmpty() && cues.get(0).endUs != C.TIME_UNSET
            && cues.get(0).endUs < rawT - KEEP_BEHIND_US) cues.remove(0);
        // Pruning only looks at the head, so it stops at the first entry whose end is unknown or
        // not yet old enough.
        ArrayList<Timed> active = new ArrayList<>();
        for (Timed c : cues) {
            // Entries with an empty cue list stay in the list but are never shown.
            if (c.startUs > rawT) break; // ordenados por inicio
            if (c.endUs != C.TIME_UNSET && rawT >= c.endUs) continue;
            if (!c.cues.isEmpty()) active.add(c);
        }
        // Publicar si cambió el SET visible O si el sync cambió (timingChanged).
        boolean changed = timingChanged || active.size() != shown.size();
        for (int i = 0; !changed && i < active.size(); i++) {
            // Compared by identity: the same Timed objects in the same order mean the visible set
            // is unchanged.
            if (active.get(i) != shown.get(i)) changed = true;
        }
        // Cleared even when nothing is published, so a timing change forces exactly one
        // publication.
        timingChanged = false;
        if (!changed) return;
        shown.clear();
        shown.addAll(active);
        ArrayList<Cue> out = new ArrayList<>();
        for (Timed c : active) out.addAll(c.cues);
        publish(out, t);
    }

    private void publish(List<Cue> out, long t) {
        final CueGroup group = new CueGroup(out, t);
        // Cues reach the TextOutput on the output looper's thread, not on the rendering thread.
        outputHandler.post(() -> output.onCues(group));
    }

    private void readAhead() {
        ArrayList<Timed> oneBuf = null;
        while (!inputEnded) {
            buffer.clear();
            int result = readSource(formatHolder, buffer, 0);
            // A format read carries no sample, so reading continues.
            if (result == C.RESULT_FORMAT_READ) continue;
            if (result != C.RESULT_BUFFER_READ) break; // sin samples disponibles por ahora
            if (buffer.isEndOfStream()) { inputEnded = true; break; }
            buffer.flip();
            ByteBuffer data = buffer.data;
            if (data == null) continue;
            // The bytes are copied because the buffer is cleared on the next iteration.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            try {
                CuesWithTiming decoded = cueDecoder.decode(buffer.timeUs, bytes, 0, bytes.length);
                // tiempo FUENTE en el eje del player (el sync se aplica al dibujar).
                long sUs = decoded.startTimeUs - getStreamOffsetUs();
                // An unknown duration leaves the end unset until a later cue's start is known.
                long eUs = decoded.durationUs == C.TIME_UNSET ? C.TIME_UNSET : sUs + decoded.durationUs;
                Timed t = new Timed(decoded.cues, sUs, eUs);
                insert(t);
                if (oneBuf == null) oneBuf = new ArrayList<>();
                oneBuf.add(t);
            } catch (RuntimeException e) {
                // muestra malformada: se ignora sin tumbar el playback
            }
        }
        // Runs only when this call decoded at least one sample.
        if (oneBuf != null) {
            // Inferir el END de los cues que no lo traían: el inicio del SIGUIENTE cue ya cargado.
            for (int i = 0; i + 1 < cues.size(); i++) {
                Timed c = cues.get(i);
                // The strict comparison leaves cues that share a start time unresolved. An end
                // equal to the start would never be visible.
                if (c.endUs == C.TIME_UNSET && cues.get(i + 1).startUs > c.startUs) {
                    c.endUs = cues.get(i + 1).startUs;
                }
            }
            // Los subtítulos no vacíos de este buffer esperan en unsent hasta conocer su fin.
            for (Timed t : oneBuf) if (!t.cues.isEmpty()) unsent.add(t);
            // Sized for the case where every waiting cue is resolved; it is trimmed to n below.
            double[] pairs = new double[unsent.size() * 2];
            int n = 0;
            // Iterating backwards lets remove(i) run without skipping entries, so pairs come out
            // in reverse arrival order.
            for (int i = unsent.size() - 1; i >= 0; i--) { // resueltos ⇒ fuera de la espera
                Timed t = unsent.get(i);
                if (t.endUs != C.TIME_UNSET) {
                    pairs[n++] = t.startUs / 1e6;
                    pairs[n++] = t.endUs / 1e6;
                    unsent.remove(i);
                }
            }
            if (n > 0) {
                double[] out = new double[n];
                System.arraycopy(pairs, 0, out, 0, n);
                // Called directly on the rendering thread, not posted to the output handler.
                cueTimes.onCueTimes(out);
            }
        }
    }

    private void insert(Timed t) {
        int i = cues.size();
        while (i > 0 && cues.get(i - 1).startUs > t.startUs) i--;
        cues.add(i, t);
    }

    /**
     * Follows end of input only; cues may still be on screen.
     */
    @Override public boolean isEnded() { return inputEnded; }
    /**
     * Always ready, so missing text never stalls playback.
     */
    @Override public boolean isReady() { return true; }
}
