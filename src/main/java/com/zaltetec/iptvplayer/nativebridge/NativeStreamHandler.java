package com.zaltetec.iptvplayer.nativebridge;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * Local stream handlers backing the loopback server's
 * {@code /native/proxy} and {@code /native/transcode} endpoints.
 *
 * <p><b>Proxy</b> streams the upstream response body straight through and
 * rewrites HLS manifests so child URLs route back through {@code /native/proxy}.
 *
 * <p><b>Transcode</b> runs a bundled {@code ffmpeg} child process. Its stdout
 * is pumped into a shared, seekable buffer bounded to
 * {@link TranscodeSession#MAX_AHEAD} of read-ahead. Every HTTP read serves
 * bytes from that buffer directly.
 */
final class NativeStreamHandler {

    private static final String TAG = "NativeStream";
    private static final String UPSTREAM_USER_AGENT = "Ondaly/0.1";

    /** Manifests larger than this are refused rather than buffered. */
    private static final long MAX_MANIFEST_BYTES = 2L * 1024 * 1024;

    private final Context context;
    private final OkHttpClient http;

    NativeStreamHandler(Context context) {
        this.context = context.getApplicationContext();
        this.http = new OkHttpClient.Builder().build();
    }

    // ---- /proxy ----

    void proxy(Uri request, Map<String, String> reqHeaders, OutputStream out) throws IOException {
        // Streams one upstream resource to the loopback client. Once headersSent is set, a
        // failure is only logged, because an error response written after a status line would
        // corrupt the body the client is already reading.
        String url = request.getQueryParameter("url");
        if (url == null || url.isEmpty()) {
            writeError(out, 400, "Missing url parameter");
            return;
        }

        Response upstream = null;
        boolean headersSent = false;
        try {
            Request.Builder ub = new Request.Builder().url(url).header("User-Agent", UPSTREAM_USER_AGENT);
            // Header names are looked up in lower case. A client Range is forwarded so seeks
            // inside the upstream file still work, and an upstream 206 passes through with its
            // Content-Range.
            String rangeHeader = reqHeaders.get("range");
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                ub.header("Range", rangeHeader);
            }

            upstream = http.newCall(ub.build()).execute();
            // A non-2xx upstream status goes back to the client with the same code. Codes that
            // reasonPhrase doesn't know get the phrase "Error".
            if (!upstream.isSuccessful() || upstream.body() == null) {
                int status = upstream.code();
                upstream.close();
                upstream = null;
                writeError(out, status, "Upstream error " + status);
                return;
            }

            String contentType =
                    upstream.header("Content-Type", "application/octet-stream");
            // Both checks must agree. The MIME/URL test alone would treat a mislabeled binary body
            // as text, and the sniff only peeks, so a refused body is still streamed from offset
            // 0.
            if (isManifest(contentType, url) && looksLikeManifest(upstream)) {
                // This is the final URL after redirects, so relative entries resolve against where
                // the playlist was actually served from.
                String manifestUrl = upstream.request().url().toString();
                String manifest = readManifest(upstream);

                // Rewriting changes the size, so Content-Length comes from the encoded bytes and
                // not from the upstream body.
                byte[] body =
                        rewriteManifest(manifest, manifestUrl)
                                .getBytes(StandardCharsets.UTF_8);
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Content-Type", "application/vnd.apple.mpegurl");
                h.put("Access-Control-Allow-Origin", "*");
                h.put("Content-Length", String.valueOf(body.length));
                h.put("Connection", "close");
                headersSent = true;
                writeHeaders(out, 200, "OK", h);
                out.write(body);
                out.flush();
                return;
            }

            Map<String, String> h = new LinkedHashMap<>();
            h.put("Content-Type", contentType);
            h.put("Access-Control-Allow-Origin", "*");
            String contentRange = upstream.header("Content-Range");
            if (contentRange != null) {
                h.put("Content-Range", contentRange);
            }
            h.put("Accept-Ranges", upstream.header("Accept-Ranges", "bytes"));
            // A value of -1 means the length is unknown. The header is then left out, and
            // Connection: close marks the end of the body.
            long contentLength = upstream.body().contentLength();
            if (contentLength >= 0) {
                h.put("Content-Length", String.valueOf(contentLength));
            }
            h.put("Connection", "close");
            headersSent = true;
            writeHeaders(out, upstream.code(), reasonPhrase(upstream.code()), h);
            copyStream(upstream.body().byteStream(), out);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "proxy failed for " + redact(url) + ": " + e);
            if (!headersSent) {
                writeError(out, 502, "Proxy failed: " + e.getMessage());
            }
        } finally {
            if (upstream != null) {
                upstream.close();
            }
        }
    }

    // ---- /transcode ----

    void transcode(Uri request, Map<String, String> reqHeaders, OutputStream out)
            throws IOException {
        // Serves ffmpeg output for one query string. The whole query, including url, t, audio and
        // format, is the session key, so a different start time or audio track gets its own
        // ffmpeg.
        String url = request.getQueryParameter("url");
        if (url == null || url.isEmpty()) {
            writeError(out, 400, "Missing url parameter");
            return;
        }

        if (!FfmpegBinary.isAvailable(context)) {
            writeError(out, 500, "ffmpeg binary not available on this device/ABI");
            return;
        }

        String key = request.getQuery();
        TranscodeSession session = sessionFor(request, url, key);
        // compute stored the failed session under key. remove(key, session) drops only that exact
        // entry, never a session another request has put there since.
        if (session.startFailure != null) {
            activeSessions.remove(key, session);
            writeError(out, 502, "Transcode failed: " + session.startFailure.getMessage());
            return;
        }
        // If ffmpeg dies before producing anything, tell the player instead of
        // streaming an empty 200. Sessions that never produce output are not
        // kept, so the next open retries.
        if (!session.awaitOutput()) {
            activeSessions.remove(key, session);
            writeError(out, 502, "Transcode produced no output");
            return;
        }

        String rangeHeader = reqHeaders.get("range");
        // Only a single first-to-last range is honoured. Suffix and multi-range forms come back
        // null, and the full stream is served.
        long[] range = parseRange(rangeHeader);
        // Any format other than "ts", including none, produces fragmented MP4.
        boolean mp4 = !"ts".equals(request.getQueryParameter("format"));

        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", mp4 ? "video/mp4" : "video/mp2t");
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        h.put("Connection", "close");

        // The total size is unknown while ffmpeg runs, so an open-ended range has no last byte for a
        // Content-Range. It gets the plain 200 below, which streams from byte 0, as a 200 must, and
        // the player skips to its offset itself.
        if (range != null && range[1] >= 0) {
            long start = range[0];
            long end = range[1];
            // Bounds are inclusive, so bytes=100-199 gives a length of 100. "*" is the unknown total.
            long length = end - start + 1;
            h.put("Content-Range", "bytes " + start + "-" + end + "/*");
            h.put("Content-Length", String.valueOf(length));
            writeHeaders(out, 206, "Partial Content", h);
            copyStream(new SessionInputStream(session, start, length), out);
            return;
        }
        writeHeaders(out, 200, "OK", h);
        copyStream(new SessionInputStream(session, 0, -1), out);
    }

    /** Returns the live session for {@code key}, starting ffmpeg if there is none. */
    private TranscodeSession sessionFor(
            Uri request, String url, String key) {
        // Each request sweeps the map before looking up its own key. The compute below is atomic
        // per key, so concurrent requests with one query share a single ffmpeg.
        long now = System.currentTimeMillis();

        // Evict sessions for the same target under a different key, sessions
        // under another key abandoned for ABANDONED_MS, and any session idle
        // past IDLE_KILL_MS.
        for (Map.Entry<String, TranscodeSession> entry : activeSessions.entrySet()) {
            TranscodeSession s = entry.getValue();
            // A sibling is the same target under another key, e.g. after a seek changed t. Only
            // one ffmpeg per target is kept running.
            boolean sibling = !entry.getKey().equals(key) && url.equals(s.target);
            boolean abandoned = !entry.getKey().equals(key)
                    && s.idleFor(now) > TranscodeSession.ABANDONED_MS;
            if (sibling || abandoned || s.idleFor(now) > TranscodeSession.IDLE_KILL_MS) {
                activeSessions.remove(entry.getKey(), s);
                s.evict();
            }
        }

        // A finished session is never returned: its ffmpeg is gone, so a new
        // one is started in its place.
        return activeSessions.compute(
                key,
                (k, existing) ->
                        existing != null && !existing.finished ? existing : startSession(request, url));
    }

    /** Force-evict every live transcode session. */
    static void evictAll() {
        // remove(key, value) drops the entry only while it still maps to this session.
        // ConcurrentHashMap iteration tolerates removal during the loop.
        for (Map.Entry<String, TranscodeSession> entry : activeSessions.entrySet()) {
            activeSessions.remove(entry.getKey(), entry.getValue());
            entry.getValue().evict();
        }
    }

    /** Redact a credential-bearing URL down to host only, for log lines. */
    static String redact(String url) {
        try {
            URI uri = URI.create(url);
            return uri.getScheme() + "://" + uri.getHost() + "/...";
        } catch (RuntimeException e) {
            return "<url>";
        }
    }

    // ---- /transcode-info ----

    /**
     * Waits for the session's ffmpeg to describe its input and writes that
     * stderr prefix to the response as plain text.
     */
    void transcodeInfo(Uri request, OutputStream out) throws IOException {
        // Unlike transcode, this never waits for stdout. It returns whatever stderr held when the
        // dump completed, the session finished, or INPUT_DUMP_WAIT_MS passed.
        String url = request.getQueryParameter("url");
        if (url == null || url.isEmpty()) {
            writeError(out, 400, "Missing url parameter");
            return;
        }
        if (!FfmpegBinary.isAvailable(context)) {
            writeError(out, 500, "ffmpeg binary not available on this device/ABI");
            return;
        }

        // Uses the same key as transcode, so an info request and a stream request with identical
        // queries share one ffmpeg.
        String key = request.getQuery();
        TranscodeSession session = sessionFor(request, url, key);
        if (session.startFailure != null) {
            activeSessions.remove(key, session);
            writeError(out, 502, "Transcode failed: " + session.startFailure.getMessage());
            return;
        }

        byte[] report = session.awaitInputDump().getBytes(StandardCharsets.UTF_8);

        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", "text/plain; charset=utf-8");
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        h.put("Content-Length", String.valueOf(report.length));
        h.put("Connection", "close");
        writeHeaders(out, 200, "OK", h);
        out.write(report);
        out.flush();
    }

    // ---- ranges ----

    /** Parses a single {@code bytes=} range. {@code end} is {@code -1} when open. */
    private static long[] parseRange(String header) {
        // bytes=500-999 gives {500, 999} and bytes=500- gives {500, -1}. bytes=-500 (suffix) and
        // bytes=0-1,5-9 (parse fails) both give null.
        if (header == null || !header.startsWith("bytes=")) {
            return null;
        }
        String spec = header.substring("bytes=".length());
        int dash = spec.indexOf('-');
        if (dash <= 0) {
            return null;
        }
        try {
            long start = Long.parseLong(spec.substring(0, dash));
            String tail = spec.substring(dash + 1);
            long end = tail.isEmpty() ? -1 : Long.parseLong(tail);
            // An end before the start, e.g. bytes=10-5, is refused.
            if (start < 0 || (end >= 0 && end < start)) {
                return null;
            }
            return new long[] {start, end};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- HLS manifests ----

    private static final Set<String> GENERIC_CONTENT_TYPES =
            new HashSet<>(
                    Arrays.asList(
                            "text/plain", "application/octet-stream", ""));

    /**
     * A response is a manifest when it declares an HLS MIME type, or when its
     * body is unlabeled/generic and the URL looks like a {@code .m3u8}. A
     * definitive non-HLS MIME type (e.g. {@code video/mp4}) wins and keeps the
     * response streaming.
     */
    static boolean isManifest(String contentType, String url) {
        // Parameters and case are ignored. "Application/X-MpegURL; charset=utf-8" becomes
        // "application/x-mpegurl", which matches on "mpegurl".
        String mime = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (mime.contains("mpegurl")) {
            return true;
        }
        // video/mp2t is definitive and keeps streaming even for a .m3u8 URL. text/plain or a
        // missing type falls through to the URL check.
        if (!mime.isEmpty() && !GENERIC_CONTENT_TYPES.contains(mime)) {
            return false;
        }
        // The query is stripped first, so .../index.m3u8?token=abc still counts.
        return url.split("\\?")[0].toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

    /** Reads the manifest body, failing fast if it exceeds {@link #MAX_MANIFEST_BYTES}. */
    private static String readManifest(Response resp) throws IOException {
        BufferedSource source = resp.body().source();
        // request(n) is true once n bytes are buffered. A body of exactly MAX_MANIFEST_BYTES
        // passes; one byte more is refused before the text is decoded.
        if (source.request(MAX_MANIFEST_BYTES + 1)) {
            throw new IOException("manifest too large");
        }
        return source.readString(StandardCharsets.UTF_8);
    }

    /** Leading bytes examined to decide whether a body is an HLS playlist. */
    private static final int SNIFF_BYTES = 2048;

    /**
     * True only when the body actually opens with an HLS playlist tag.
     *
     * <p>Reads from a {@link Response#peekBody peeked} prefix so the body can
     * still be streamed from byte offset 0 when it turns out to be binary.
     */
    static boolean looksLikeManifest(Response resp) {
        try {
            // peekBody buffers at most SNIFF_BYTES without consuming the response body.
            String prefix = resp.peekBody(SNIFF_BYTES).string();
            // A UTF-8 BOM is allowed by the HLS spec.
            return prefix.replace("\uFEFF", "").stripLeading().startsWith("#EXTM3U")
                    && prefix.contains("#EXT-X-");
        } catch (IOException e) {
            // An unreadable prefix counts as not a manifest, so the body is streamed unchanged.
            return false;
        }
    }

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");

    /**
     * Rewrites every URL in an HLS manifest, resolved against {@code baseUrl},
     * so it routes back through {@code /native/proxy}.
     */
    static String rewriteManifest(String manifest, String baseUrl) {
        StringBuilder out = new StringBuilder(manifest.length() + 256);
        // The -1 limit keeps trailing empty entries, each re-emitted as a blank line. CRLF input
        // comes out with LF endings, and every line is trimmed.
        for (String line : manifest.split("\r?\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                out.append('\n');
            } else if (trimmed.startsWith("#")) {
                // Only the first URI="..." on a tag line is rewritten. Tag lines without one pass
                // through untouched.
                Matcher m = URI_ATTRIBUTE.matcher(trimmed);
                if (m.find()) {
                    String absolute = absolutize(m.group(1), baseUrl);
                    out.append(trimmed, 0, m.start())
                            .append("URI=\"")
                            .append(ffmpegInputUrl(absolute))
                            .append('"')
                            .append(trimmed.substring(m.end()))
                            .append('\n');
                } else {
                    out.append(trimmed).append('\n');
                }
            } else {
                // A non-blank line that isn't a tag is a segment or child playlist reference.
                out.append(ffmpegInputUrl(absolutize(trimmed, baseUrl))).append('\n');
            }
        }
        return out.toString();
    }

    /** Resolves {@code reference} against {@code base} when it is relative. */
    static String absolutize(String reference, String base) {
        try {
            return URI.create(base).resolve(reference).toString();
        } catch (IllegalArgumentException e) {
            // An unparsable base or reference is kept unchanged rather than failing the whole
            // manifest.
            return reference;
        }
    }

    /**
     * Wraps a URL so ffmpeg fetches it through {@code /native/proxy}; an
     * already loopback URL is emitted as-is (re-wrapping it would
     * double-encode its query and break the token).
     */
    static String ffmpegInputUrl(String target) {
        // Only this exact loopback prefix is left alone. The same host written any other way is
        // wrapped again.
        if (target.startsWith("http://127.0.0.1:" + NativeLoopbackServer.PORT + "/")) {
            return target;
        }
        // Uri.encode escapes ?, &, = and /, so the target's own query stays inside the url value.
        // The k parameter carries NativeLoopbackServer.TOKEN.
        return "http://127.0.0.1:" + NativeLoopbackServer.PORT + "/native/proxy?url="
                + Uri.encode(target)
                + "&k="
                + NativeLoopbackServer.TOKEN;
    }

    // ---- transcode sessions ----

    private static final Map<String, TranscodeSession> activeSessions =
            new ConcurrentHashMap<>();

    /**
     * Process-wide reaper: every 10s, drop any session nobody has read from for
     * {@link TranscodeSession#IDLE_KILL_MS}.
     */
    private static final ScheduledExecutorService reaper =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                        // A daemon thread, so this thread alone never keeps the process alive.
                        Thread t = new Thread(r, "transcode-reaper");
                        t.setDaemon(true);
                        return t;
                    });

    static {
        reaper.scheduleWithFixedDelay(
                () -> {
                    // Catching Throwable matters here: an exception escaping a
                    // scheduleWithFixedDelay task cancels all its later runs.
                    try {
                        long now = System.currentTimeMillis();
                        for (Map.Entry<String, TranscodeSession> entry : activeSessions.entrySet()) {
                            TranscodeSession s = entry.getValue();
                            // This is the same idle rule sessionFor applies, enforced even when no
                            // requests arrive.
                            if (s.idleFor(now) > TranscodeSession.IDLE_KILL_MS) {
                                activeSessions.remove(entry.getKey(), s);
                                s.evict();
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "reaper failed: " + t);
                    }
                },
                10,
                10,
                TimeUnit.SECONDS);
    }

    /**
     * One ffmpeg process, its stdout held in a shared, seekable buffer.
     *
     * <p>The buffer is bounded to {@link #MAX_AHEAD} bytes ahead of the slowest
     * reader, and keeps {@link #KEEP_BEHIND} bytes behind it. A request for an
     * offset that has already been released fails with an {@link IOException}.
     */
    private static final class TranscodeSession {

        /** How far the transcoder may run ahead of the slowest reader before it pauses. */
        static final long MAX_AHEAD = 32 * 1024 * 1024;

        /** Bytes retained behind the slowest reader. */
        static final long KEEP_BEHIND = 6 * 1024 * 1024;

        /**
         * A reader-less session idle this long is evicted when a request under
         * another key arrives.
         */
        static final long ABANDONED_MS = 3000;

        /** Idle (no reader) for this long → ffmpeg is stopped to free the core. */
        static final long IDLE_KILL_MS = 30000;

        /** How long {@link #awaitOutput()} waits for ffmpeg's first bytes. */
        static final long OUTPUT_WAIT_MS = 20_000;

        /** How much of ffmpeg's input description to keep for a diagnosis. */
        static final int INPUT_DUMP_MAX_CHARS = 16_000;

        /** How long {@link #awaitInputDump()} waits for the input description. */
        static final long INPUT_DUMP_WAIT_MS = 15_000;

        final String target;

        /** The ffmpeg child; null when it failed to start (see {@link #startFailure}). */
        Process process;

        /** Set when starting the process threw — the session is dead on arrival. */
        IOException startFailure;

        /**
         * The buffered output, as chunks. {@link #totalLength} is the absolute
         * stream end; the first {@link #droppedBytes} bytes
         * ({@link #droppedChunks} chunks) have been released.
         */
        final List<byte[]> chunks = new ArrayList<>();

        /**
         * These are absolute offsets. Bytes [droppedBytes, totalLength) are held in chunks, and
         * stream chunk i is chunks.get(i - droppedChunks). These fields, chunks and readers are
         * guarded by lock.
         */
        long totalLength = 0;
        long droppedBytes = 0;
        int droppedChunks = 0;

        /** Attached readers; empty means the session is idle and may be killed. */
        final List<SessionInputStream> readers = new ArrayList<>();

        /** Last known read position, kept after the final reader detaches. */
        long lastReaderPos = 0;

        /**
         * The clock starts at creation, so a session nobody ever reads still ages toward
         * ABANDONED_MS and IDLE_KILL_MS.
         */
        long idleSince = System.currentTimeMillis();
        final Object lock = new Object();

        /** The first part of ffmpeg's stderr, for {@link #awaitInputDump()}. */
        final StringBuilder inputDump = new StringBuilder();

        boolean inputDumpComplete = false;

        volatile boolean finished = false; // output ended or session evicted
        /** True when ffmpeg exited non-zero or the pump failed. */
        volatile boolean failed = false;
        /**
         * Distinguishes an external stop from a normal end. The stderr drain uses it to avoid
         * marking a destroyed process as failed.
         */
        volatile boolean evicted = false;

        TranscodeSession(String target) {
            this.target = target;
        }

        /** Wall-clock idle duration; 0 while a reader is attached. */
        long idleFor(long now) {
            // idleSince only counts while readers is empty; detach resets it when the last reader
            // leaves.
            synchronized (lock) {
                return readers.isEmpty() ? now - idleSince : 0;
            }
        }

        /** Stops ffmpeg and wakes any blocked reader (which then sees EOF). */
        void evict() {
            synchronized (lock) {
                evicted = true;
                finished = true;
                // Clearing frees the buffer at once. Readers woken by notifyAll find no chunk with
                // finished set, and return -1.
                chunks.clear();
                lock.notifyAll();
            }
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }

        /**
         * Blocks until ffmpeg has buffered its first bytes (or finished, or timed
         * out). Returns false only when it finished without producing anything.
         */
        boolean awaitOutput() {
            long deadline = System.currentTimeMillis() + OUTPUT_WAIT_MS;
            synchronized (lock) {
                // wait(left) can return early, so the remaining time is recomputed on each pass.
                while (totalLength == 0 && !finished) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        // On timeout we return the "produced output" shape and let the
                        // normal read path fail naturally.
                        return true;
                    }
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // The interrupt status is restored for the caller.
                        return true;
                    }
                }
                // False only when the session finished without a single byte.
                return totalLength > 0;
            }
        }

        /**
         * Waits until ffmpeg has printed its input description/mapping (or the
         * session finished, or the wait timed out), then returns the accumulated
         * stderr prefix.
         */
        String awaitInputDump() {
            long deadline = System.currentTimeMillis() + INPUT_DUMP_WAIT_MS;
            synchronized (lock) {
                while (!inputDumpComplete && !finished) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The dump may be partial after a timeout or interrupt.
                return inputDump.toString();
            }
        }

        /** Slowest attached reader's position; the read-ahead gate. Caller holds {@link #lock}. */
        long slowestReaderPosLocked() {
            if (readers.isEmpty()) {
                // Nobody reading: use the furthest position a reader reached.
                return lastReaderPos;
            }
            // With readers attached, the minimum of their absolute positions gates both trimming
            // and back-pressure.
            long slowest = Long.MAX_VALUE;
            for (SessionInputStream r : readers) {
                slowest = Math.min(slowest, r.position);
            }
            return slowest;
        }

        void attach(SessionInputStream r) {
            synchronized (lock) {
                readers.add(r);
                lock.notifyAll(); // wake the pump if it was idle-waiting
            }
        }

        void detach(SessionInputStream r) {
            synchronized (lock) {
                readers.remove(r);
                // Taking the max means a reader that closes early can't lower the gate once all
                // readers are gone.
                lastReaderPos = Math.max(lastReaderPos, r.position);
                if (readers.isEmpty()) {
                    idleSince = System.currentTimeMillis();
                }
                // Wakes the pump's back-pressure wait so it re-checks the gate and the idle timer.
                lock.notifyAll();
            }
        }

        /** Drops chunks wholly behind the retention boundary. Caller holds {@link #lock}. */
        private void trimLocked() {
            // A slowest reader at 10 MiB keeps data from 4 MiB on, and a chunk straddling 4 MiB
            // stays. Early in the stream keepFrom is negative and nothing is dropped.
            long keepFrom = slowestReaderPosLocked() - KEEP_BEHIND;
            while (!chunks.isEmpty()
                    && droppedBytes + chunks.get(0).length <= keepFrom) {
                droppedBytes += chunks.get(0).length;
                droppedChunks++;
                chunks.remove(0);
            }
        }

        /** Starts the stdout pump and stderr drain threads (call once after {@link #process} is set). */
        void pump(String url) {
            // The pump runs until stdout ends, the session is evicted, or it idles out. finished
            // is always set at the end, so waiting readers stop blocking.
            Thread t =
                    new Thread(
                            () -> {
                                byte[] buf = new byte[64 * 1024];
                                try (InputStream in = process.getInputStream()) {
                                    int read;
                                    while ((read = in.read(buf)) != -1) {
                                        // buf is reused by the next read, so each chunk needs its
                                        // own copy.
                                        byte[] chunk = new byte[read];
                                        System.arraycopy(buf, 0, chunk, 0, read);

                                        // While this loop waits, stdout is not read, so ffmpeg
                                        // blocks once the pipe fills. With the slowest reader at
                                        // 0, waiting starts once totalLength passes 32 MiB.
                                        synchronized (lock) {
                                            // Back-pressure: pause transcoding while too far ahead.
                                            while (totalLength - slowestReaderPosLocked()
                                                    > MAX_AHEAD) {
                                                if (evicted) {
                                                    throw new IOException("evicted");
                                                }
                                                // Idle past IDLE_KILL_MS → stop ffmpeg entirely
                                                // to free the core.
                                                if (readers.isEmpty()
                                                        && System.currentTimeMillis()
                                                                        - idleSince
                                                                > IDLE_KILL_MS) {
                                                    Log.i(
                                                            TAG,
                                                            "transcode idle, stopping ffmpeg for "
                                                                    + redact(url));
                                                    process.destroy();
                                                    throw new IOException("idle");
                                                }
                                                try {
                                                    // The one-second timeout lets the idle check run
                                                    // even when nobody notifies.
                                                    lock.wait(1000);
                                                } catch (InterruptedException ie) {
                                                    Thread.currentThread().interrupt();
                                                    throw new IOException("interrupted", ie);
                                                }
                                            }
                                            // Eviction can happen while stdout was read outside
                                            // the lock. Adding now would refill the buffer that
                                            // evict just cleared.
                                            if (evicted) {
                                                throw new IOException("evicted");
                                            }
                                            chunks.add(chunk);
                                            totalLength += read;
                                            // Trim after every append; notifyAll then wakes
                                            // readers waiting for these bytes.
                                            trimLocked();
                                            lock.notifyAll();
                                        }
                                    }
                                } catch (IOException ignored) {
                                    // EOF or idle/evict stop — fall through to finish cleanly.
                                } catch (Throwable e) {
                                    // Unlike the IOException stops, an unexpected error also
                                    // evicts, which drops buffered bytes and marks the session
                                    // failed.
                                    Log.e(TAG, "transcode pump failed for " + redact(url) + ": " + e);
                                    failed = true;
                                    evict();
                                } finally {
                                    synchronized (lock) {
                                        // Always set, so readers, awaitOutput and awaitInputDump
                                        // stop waiting.
                                        finished = true;
                                        lock.notifyAll();
                                    }
                                }
                            },
                            "ffmpeg-stdout-pump");
            t.setDaemon(true);
            t.start();

            Thread drain =
                    new Thread(
                            () -> {
                                // stderr has to be consumed, or ffmpeg can block once that pipe
                                // fills and stall stdout too.
                                try (InputStream err = process.getErrorStream()) {
                                    byte[] buf = new byte[2048];
                                    int n;
                                    // Only the last 4000 characters are kept, for the exit log
                                    // line.
                                    StringBuilder tail = new StringBuilder();
                                    while ((n = err.read(buf)) != -1) {
                                        String piece = new String(buf, 0, n, StandardCharsets.UTF_8);
                                        tail.append(piece);
                                        if (tail.length() > 4000) {
                                            tail.delete(0, tail.length() - 4000);
                                        }
                                        // Keep only the input-describing prefix.
                                        synchronized (lock) {
                                            if (!inputDumpComplete) {
                                                inputDump.append(piece);
                                                // Either marker or the size cap ends the dump, so a
                                                // stream that never prints the markers still
                                                // completes.
                                                if (inputDump.indexOf("Output #0") >= 0
                                                        || inputDump.indexOf("Stream mapping") >= 0
                                                        || inputDump.length()
                                                                > INPUT_DUMP_MAX_CHARS) {
                                                    inputDumpComplete = true;
                                                    lock.notifyAll();
                                                }
                                            }
                                        }
                                    }
                                    // A non-zero exit after evict comes from destroy and is not
                                    // counted as a failure.
                                    int code = process.waitFor();
                                    if (code != 0 && !evicted) {
                                        failed = true;
                                        // URLs inside the stderr text are replaced as well.
                                        Log.w(TAG, "ffmpeg exit=" + code + " for "
                                                + redact(url) + " stderr tail: " + redactLog(tail.toString()));
                                    }
                                } catch (IOException ignored) {
                                } catch (InterruptedException ie) {
                                } catch (Throwable e) {
                                    Log.e(TAG, "stderr drain failed: " + e);
                                }
                            },
                            "ffmpeg-stderr-drain");
            drain.setDaemon(true);
            drain.start();
        }
    }

    /**
     * A reader view over a {@link TranscodeSession}'s shared buffer. Blocks
     * until the requested bytes exist, so the response can be streamed to the
     * client while ffmpeg is still producing.
     */
    private static final class SessionInputStream extends InputStream {

        private final TranscodeSession session;
        private final long start;
        private final long limit; // bytes from start; -1 for open-ended

        /**
         * chunkIndex is absolute and counts dropped chunks. position is the absolute byte offset,
         * read by the session under its lock.
         */
        private int chunkIndex = 0;
        private int chunkOffset = 0;
        private boolean seeked = false;

        long position;

        SessionInputStream(TranscodeSession session, long start, long limit) {
            this.session = session;
            this.start = start;
            this.limit = limit;
            this.position = start;
            // Attaching in the constructor counts this reader before any byte is read, so the
            // session isn't idle while the reader waits for start.
            session.attach(this);
        }

        @Override
        public void close() {
            // copyStream closes its input, so every served response detaches here and restarts the
            // idle clock.
            session.detach(this);
        }

        /** Walks to {@code start}, waiting for ffmpeg to produce it first. Caller holds the lock. */
        private void seekToStartLocked() throws IOException {
            if (seeked) {
                return;
            }
            // The 5 s timeout only bounds each wait; the loop continues until start is produced or
            // the session finishes.
            while (session.totalLength < start && !session.finished) {
                try {
                    session.lock.wait(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted waiting for transcode output", e);
                }
            }
            // This happens, for example, after a seek back more than KEEP_BEHIND behind the
            // slowest reader.
            if (start < session.droppedBytes) {
                throw new IOException("requested offset " + start
                        + " already released from the transcode buffer");
            }
            // If the session finished short of start, the walk stops at the end and read returns
            // -1. With chunks of 1000 and 1000 bytes, nothing dropped and start 1500, this gives
            // chunkIndex 1 and chunkOffset 500.
            long toSkip = Math.min(start, session.totalLength) - session.droppedBytes;
            chunkIndex = session.droppedChunks;
            chunkOffset = 0;
            while (toSkip > 0 && chunkIndex - session.droppedChunks < session.chunks.size()) {
                int chunkLength = session.chunks.get(chunkIndex - session.droppedChunks).length;
                long available = chunkLength - chunkOffset;
                if (available > toSkip) {
                    chunkOffset += toSkip;
                    toSkip = 0;
                } else {
                    toSkip -= available;
                    chunkIndex++;
                    chunkOffset = 0;
                }
            }
            seeked = true;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masked so that byte 0xFF returns 255, not -1.
            return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            synchronized (session.lock) {
                seekToStartLocked();
                if (limit >= 0) {
                    // With limit 100 from start 100 and position at 150, 50 bytes remain.
                    long remaining = limit - (position - start);
                    if (remaining <= 0) {
                        return -1;
                    }
                    len = (int) Math.min(len, remaining);
                }
                // If this reader's chunk has been trimmed, the loop is skipped and the read fails
                // below.
                while (chunkIndex >= session.droppedChunks) {
                    if (chunkIndex - session.droppedChunks < session.chunks.size()) {
                        byte[] chunk = session.chunks.get(chunkIndex - session.droppedChunks);
                        // Returns at most the rest of one chunk per call; copyStream keeps
                        // looping.
                        int copy = Math.min(len, chunk.length - chunkOffset);
                        System.arraycopy(chunk, chunkOffset, buf, off, copy);
                        chunkOffset += copy;
                        position += copy;
                        if (chunkOffset >= chunk.length) {
                            chunkIndex++;
                            chunkOffset = 0;
                        }
                        session.lock.notifyAll(); // unblock a pump held by back-pressure
                        return copy;
                    }
                    // Reached only when no buffered chunk is left for this reader.
                    if (session.finished) {
                        return -1;
                    }
                    try {
                        session.lock.wait(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted waiting for transcode output", e);
                    }
                }
                throw new IOException("transcode buffer released behind this reader");
            }
        }
    }

    /** Replaces every http(s) URL in {@code text}, for log lines. */
    static String redactLog(String text) {
        // A match ends at whitespace or a quote.
        return text.replaceAll("https?://[^\\s'\"]+", "<url>");
    }

    // ---- ffmpeg command construction ----

    private TranscodeSession startSession(
            Uri request, String url) {
        // An unparsable t falls back to 0, which means no seek.
        double startSeconds = parseDouble(request.getQueryParameter("t"), 0);
        // Values outside 0..31, or unparsable ones, select audio stream 0.
        int audioIndex = parseAudioIndex(request.getQueryParameter("audio"));
        boolean mpegts = "ts".equals(request.getQueryParameter("format"));

        List<String> args = new ArrayList<>();
        args.add(FfmpegBinary.path(context));
        args.add("-user_agent");
        args.add(UPSTREAM_USER_AGENT);
        if (startSeconds > 0) {
            // Input-side seek to the requested start time.
            args.add("-noaccurate_seek");
            args.add("-ss");
            args.add(String.valueOf(startSeconds));
        }
        args.add("-i");
        // The input is also fetched through /native/proxy, so HLS children get the same manifest
        // rewriting.
        args.add(ffmpegInputUrl(url));
        args.add("-map");
        // Exactly one video and one audio stream are mapped. Video is copied and only audio is
        // re-encoded.
        args.add("0:v:0");
        args.add("-map");
        args.add("0:a:" + audioIndex);
        args.add("-c:v");
        args.add("copy");
        args.add("-c:a");
        args.add("aac");
        args.add("-b:a");
        args.add("160k");
        // aresample fills timestamp gaps in the audio; aformat limits the
        // channel layout to ones the AAC encoder accepts.
        args.add("-af");
        args.add(
                "aresample=async=1,"
                        + "aformat=channel_layouts=mono|stereo|2.1|3.0|"
                        + "quad|5.0|5.1|6.1|7.1");
        args.add("-f");
        if (mpegts) {
            args.add("mpegts");
        } else {
            args.add("mp4");
            // Fragmented MP4 with an empty moov can go to a pipe, because the muxer never has to
            // seek back to fill in headers.
            args.add("-movflags");
            args.add("frag_keyframe+empty_moov+default_base_moof");
        }
        args.add("-hide_banner");
        args.add("-nostats");
        // Info level keeps ffmpeg's input description on stderr.
        args.add("-loglevel");
        args.add("info");
        // stdout carries only media. stderr stays separate, so log text never mixes into it.
        args.add("pipe:1");

        TranscodeSession session = new TranscodeSession(url);
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(false);
            // pump reads process, so it must be set first.
            session.process = pb.start();
            session.pump(url);
        } catch (IOException e) {
            Log.e(TAG, "transcode spawn failed for " + redact(url), e);
            // The session is still returned. Callers check startFailure and remove it from the
            // map.
            session.startFailure = e;
        }
        return session;
    }

    // ---- HTTP response helpers ----

    private static void writeError(OutputStream out, int status, String message)
            throws IOException {
        // Double quotes become single quotes so the message can't close the JSON string early.
        byte[] body =
                ("{\"error\":\"" + message.replace("\"", "'") + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", "application/json");
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Content-Length", String.valueOf(body.length));
        h.put("Connection", "close");
        writeHeaders(out, status, reasonPhrase(status), h);
        out.write(body);
        out.flush();
    }

    /** Writes a status line + headers, terminated by the blank line that starts the body. */
    private static void writeHeaders(OutputStream out, int status, String reason, Map<String, String> h)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> e : h.entrySet()) {
            // Null values are skipped rather than written as "null".
            if (e.getValue() == null) {
                continue;
            }
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try (in) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        }
    }

    private static String reasonPhrase(int status) {
        // Every 2xx status gets "OK", including 206.
        if (status >= 200 && status < 300) {
            return "OK";
        }
        if (status == 400) {
            return "Bad Request";
        }
        if (status == 404) {
            return "Not Found";
        }
        if (status == 502) {
            return "Bad Gateway";
        }
        if (status == 503) {
            return "Service Unavailable";
        }
        return "Error";
    }

    private static double parseDouble(String s, double fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int parseAudioIndex(String s) {
        if (s == null) {
            return 0;
        }
        try {
            int v = Integer.parseInt(s);
            return (v < 0 || v >= 32) ? 0 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
