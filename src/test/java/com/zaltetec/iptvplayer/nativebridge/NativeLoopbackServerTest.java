/*
 * Drives the loopback HTTP server over real sockets at a fixed loopback port: the proxy endpoint
 * with byte ranges, passed-through errors and rewritten HLS manifests; token checks; the transcode
 * endpoint, which serves fragmented MP4 and a transcode-info text; and a LAN-side listener with
 * its own key that can be opened and closed. get() is the one HTTP helper, returning status,
 * Content-Type, Content-Range and body as an Object array indexed 0 to 3.
 */
package com.zaltetec.iptvplayer.nativebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class NativeLoopbackServerTest extends AppTestBase {

    /**
     * The tests expect the server already listening on this loopback port.
     */
    private static final String LOOPBACK = "http://127.0.0.1:58231";

    private static String q(String s) {
        // Percent-encodes a target URL so that its own ':', '/' and '?' stay inside the url query
        // parameter.
        return Uri.encode(s);
    }

    /** GET url with an optional Range; returns {status, Content-Type, Content-Range, body}. */
    private static Object[] get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Allows up to 60 seconds between reads before the request fails with a timeout.
        c.setReadTimeout(60_000);
        if (range != null) c.setRequestProperty("Range", range);
        int status = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so those statuses
        // read getErrorStream, which can be null when there is no body.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(body);
        }
        return new Object[] {status, c.getContentType(), c.getHeaderField("Content-Range"), body.toByteArray()};
    }

    @Test
    public void proxyPassesRangesAndErrorsAndRewritesManifests() throws Exception {
        byte[] data = new byte[1000];
        // Byte i holds i modulo 256, so any slice is recognisable: bytes 100 to 109 hold the
        // values 100 to 109.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        TestMedia.DIR.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(TestMedia.DIR, "bytes.bin"))) {
            f.write(data);
        }
        // The range is inclusive at both ends, so bytes=100-109 is 10 bytes; hence Content-Range
        // "bytes 100-109/1000" and copyOfRange's exclusive end of 110.
        Object[] r = get(LOOPBACK + "/native/proxy?url=" + q(TestMedia.url("bytes.bin")) + "&k=" + NativeLoopbackServer.TOKEN,
                "bytes=100-109");
        assertEquals(206, r[0]);
        assertEquals("bytes 100-109/1000", r[2]);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 110), (byte[]) r[3]);

        // The manifest has relative URIs both inside an EXT-X-MAP attribute and on a bare segment
        // line.
        String manifest = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\nseg0.ts\n#EXT-X-ENDLIST\n";
        try (FileOutputStream f = new FileOutputStream(new File(TestMedia.DIR, "list.m3u8"))) {
            f.write(manifest.getBytes(StandardCharsets.UTF_8));
        }
        r = get(LOOPBACK + "/native/proxy?url=" + q(TestMedia.url("list.m3u8")) + "&k=" + NativeLoopbackServer.TOKEN, null);
        assertEquals(200, r[0]);
        String text = new String((byte[]) r[3], StandardCharsets.UTF_8);
        String k = "&k=" + NativeLoopbackServer.TOKEN;
        // Each relative URI is resolved against the manifest's URL and wrapped in a proxy URL with
        // the token, keeping the attribute's quotes; the segment stays on a line of its own.
        assertTrue(text, text.contains("#EXT-X-MAP:URI=\"" + LOOPBACK + "/native/proxy?url=" + q(TestMedia.url("init.mp4")) + k + "\""));
        assertTrue(text, text.contains("\n" + LOOPBACK + "/native/proxy?url=" + q(TestMedia.url("seg0.ts")) + k + "\n"));

        // An upstream 404 is passed through, and a request without a url parameter gets 400.
        r = get(LOOPBACK + "/native/proxy?url=" + q(TestMedia.url("missing.ts")) + "&k=" + NativeLoopbackServer.TOKEN, null);
        assertEquals(404, r[0]);
        r = get(LOOPBACK + "/native/proxy?k=" + NativeLoopbackServer.TOKEN, null);
        assertEquals(400, r[0]);
    }

    @Test
    public void wrongOrMissingTokenAndOtherPathsAreRefused() throws Exception {
        String target = q(TestMedia.url("bytes.bin"));
        // A wrong token and a missing token both get 403; an unknown path under /native/ gets 404
        // even with the right token.
        assertEquals(403, get(LOOPBACK + "/native/proxy?url=" + target + "&k=wrong", null)[0]);
        assertEquals(403, get(LOOPBACK + "/native/proxy?url=" + target, null)[0]);
        assertEquals(404, get(LOOPBACK + "/native/other?k=" + NativeLoopbackServer.TOKEN, null)[0]);
    }

    @Test
    public void transcodeServesFragmentedMp4WithRangesAndInfo() throws Exception {
        // videoTs() creates the sample file and returns it, and its name goes into the target URL.
        String query = "?url=" + q(TestMedia.url(TestMedia.videoTs().getName())) + "&k=" + NativeLoopbackServer.TOKEN;
        Object[] r = get(LOOPBACK + "/native/transcode" + query, null);
        assertEquals(200, r[0]);
        assertEquals("video/mp4", r[1]);
        byte[] body = (byte[]) r[3];
        // Bytes 4 to 7 of the first MP4 box hold its type, ftyp.
        assertEquals("ftyp", new String(body, 4, 4, StandardCharsets.US_ASCII));

        r = get(LOOPBACK + "/native/transcode" + query, "bytes=0-99");
        assertEquals(206, r[0]);
        // The first 100 bytes of a ranged request must equal those of the full response, so the
        // same input gives the same output on each request.
        assertArrayEquals(Arrays.copyOfRange(body, 0, 100), (byte[]) r[3]);
        // An open-ended range has no last byte for a Content-Range: a 200 carries the whole stream.
        r = get(LOOPBACK + "/native/transcode" + query, "bytes=100-");
        assertEquals(200, r[0]);
        assertArrayEquals(body, (byte[]) r[3]);

        // transcode-info returns text describing the input: an mpegts container with h264 video
        // and aac audio streams.
        r = get(LOOPBACK + "/native/transcode-info" + query + "&t=1", null);
        assertEquals(200, r[0]);
        String info = new String((byte[]) r[3], StandardCharsets.UTF_8);
        assertTrue(info, info.contains("Input #0, mpegts"));
        assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac"));
    }

    @Test
    public void lanSideServesTranscodeUntilClosed() throws Exception {
        networkAddress("127.0.0.2");

        NativeLoopbackServer server = NativeLoopbackServer.current;
        // openLan returns the address, the port and the LAN key; a second call while open returns
        // equal values.
        String[] lan = server.openLan();
        assertNotNull(lan);
        assertEquals("127.0.0.2", lan[0]);
        assertArrayEquals(lan, server.openLan());
        String base = "http://" + lan[0] + ":" + lan[1] + "/native/transcode?url=" + q(TestMedia.url(TestMedia.videoTs().getName()));
        // The LAN side refuses the loopback TOKEN and only accepts its own key from the third
        // element.
        assertEquals(403, get(base + "&k=" + NativeLoopbackServer.TOKEN, null)[0]);
        Object[] r = get(base + "&k=" + lan[2], "bytes=0-99");
        assertEquals(206, r[0]);
        assertEquals("ftyp", new String((byte[]) r[3], 4, 4, StandardCharsets.US_ASCII));

        server.closeLan();
        // After closeLan a connect to the old port must fail with ConnectException; any successful
        // connect fails the test.
        try (Socket s = new Socket(lan[0], Integer.parseInt(lan[1]))) {
            fail("the LAN side still listens");
        } catch (ConnectException expected) {
        }
        // Without a network address openLan returns null.
        networkAddress(null);
        assertNull(server.openLan());
    }
}
