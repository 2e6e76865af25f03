/*
 * Builds test media with the ffmpeg command line into a temporary folder and serves that folder
 * from a local HTTP server. make runs ffmpeg at most once for each file name, and videoTs and tone
 * are fixed recipes built on it. url starts one server on first use and gives the file's address
 * on it. serve maps a request path to a file in DIR, sets a content type from the extension and
 * answers a single "bytes=" range with 206. make and url both lock on the class, so parallel
 * callers share one file and one server.
 */
package com.zaltetec.iptvplayer.nativebridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/** Media that the tests make with ffmpeg, served over HTTP on 127.0.0.1 with byte ranges. */
final class TestMedia {
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "test-media");
    private static HttpServer server;

    private TestMedia() {}

    /** Makes DIR/name with ffmpeg's input and output options, once. */
    static synchronized File make(String name, String... args) throws Exception {
        File out = new File(DIR, name);
        // The file's existence is the cache: once made, the same name is returned without running
        // ffmpeg, even when other args are passed.
        if (out.exists()) return out;
        DIR.mkdirs();
        // For tone.wav the command becomes "ffmpeg -y -loglevel error -f lavfi -i sine=... -c:a
        // pcm_s16le DIR/tone.wav"; -y lets ffmpeg overwrite and the output path goes last.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        // inheritIO sends ffmpeg's error lines to the test output, and any nonzero exit code
        // becomes an IOException naming the file.
        Process p = new ProcessBuilder(cmd).directory(DIR).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + name);
        return out;
    }

    /** Two seconds of 320x240 H.264 video with AAC audio in MPEG-TS. */
    static File videoTs() throws Exception {
        return make("video.ts", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "libx264", "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mpegts");
    }

    /** Four seconds of a 440 Hz tone, 8 kHz 16-bit PCM WAV; returns its URL. */
    static String tone() throws Exception {
        // make's returned file is not needed here, because url only takes the name inside DIR.
        make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=4:sample_rate=8000", "-c:a", "pcm_s16le");
        return url("tone.wav");
    }

    static synchronized String url(String name) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Daemon threads keep the server's handlers from holding the JVM open after the tests.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "test-upstream");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", TestMedia::serve);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void serve(HttpExchange ex) throws IOException {
        // Dropping the leading slash maps "/tone.wav" to DIR/tone.wav; a missing file or a
        // directory gets 404 with no body (-1).
        File f = new File(DIR, ex.getRequestURI().getPath().substring(1));
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        String name = f.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".vtt") ? "text/vtt" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Without a Range header the whole body goes out with 200.
        int from = 0, to = body.length - 1, status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps a trailing empty part, so "bytes=100-" gives ["100", ""] and the
            // end stays at the last byte; with a 1000-byte file, "bytes=100-199" gives 206, "bytes
            // 100-199/1000" and 100 bytes.
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            // An end past the file is clamped to its last byte.
            if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // The fixed length to - from + 1 matches exactly the bytes written below.
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }
}
