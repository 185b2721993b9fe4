package com.selberen.bestcrypt.server.nano;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.Viewers;
import com.selberen.bestcrypt.dialog.AssociationChoiceDialog;
import com.selberen.bestcrypt.exoplayer.ExoViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media player and the app's local web server, asked over a socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tappedVideoInsideContainerIsServedAndPlayed() throws Exception {
        // A fixed seed gives the same payload on each run. The file built from it is 16 + 16 + 8 +
        // 20000 = 20040 bytes, which is the total in the expected Content-Range.
        byte[] payload = new byte[20000];
        new Random(1).nextBytes(payload);
        byte[] video = mp4("moov", payload);
        Activity main = Host.start(folder.getRoot());
        Viewers.container(main, folder.getRoot(), "videos.jbc", "clip.mp4", video, "late.mp4", mp4("mdat", payload));
        Viewers.tap(main, "videos.jbc");
        Viewers.tap(main, "clip.mp4");
        Activity next = Host.follow(main);
        assertTrue(next instanceof ExoViewActivity);
        Uri url = next.getIntent().getData();
        assertEquals("http://127.0.0.1:55555", url.getScheme() + "://" + url.getAuthority());

        // The range 1000-1999 is inclusive (1000 bytes), so the expected body is
        // copyOfRange(video, 1000, 2000), whose end is exclusive.
        HttpURLConnection get = request(url.toString(), "bytes=1000-1999");
        assertEquals(206, get.getResponseCode());
        assertEquals("bytes 1000-1999/" + video.length, get.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 1000, 2000), body(get));

        // the device's surface appears and the player starts on the served stream
        VideoView player = find((ViewGroup) next.getWindow().getDecorView(), VideoView.class);
        // The shadow player only knows sources registered in advance. This registers the served
        // URL with a duration of 5000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next, url, null), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric creates no real surface, so surfaceCreated is called on each callback the
        // fake holder collected; the VideoView waits for this before it opens the player.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) player).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(player.getHolder());
        }
        Host.settle();
        assertTrue(player.isPlaying());

        // a video whose index comes after its data cannot be streamed: the user picks another player
        next.finish();
        // late.mp4 has its mdat before its moov, so the app shows the playback_impossible toast
        // and offers the association choice dialog instead of streaming.
        Viewers.tap(main, "late.mp4");
        assertEquals(main.getString(R.string.playback_impossible), ShadowToast.getTextOfLatestToast());
        assertNotNull(main.getFragmentManager().findFragmentByTag(AssociationChoiceDialog.class.getName()));
    }

    /** An MP4 file: ftyp, then the moov and mdat boxes in the order the first names. */
    private static byte[] mp4(String first, byte[] payload) {
        // Sizes: the ftyp box is 4 + 8 + 4 = 16 bytes, the moov box is 4 + 4 + 8 = 16, and the
        // mdat box is an 8-byte header plus the payload.
        ByteBuffer buffer = ByteBuffer.allocate(16 + 16 + 8 + payload.length);
        buffer.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        // Only the exact string "moov" puts the index first; any other value writes it after the
        // mdat box.
        if (first.equals("moov")) buffer.putInt(16).put("moov".getBytes()).putLong(0);
        buffer.putInt(8 + payload.length).put("mdat".getBytes()).put(payload);
        if (!first.equals("moov")) buffer.putInt(16).put("moov".getBytes()).putLong(0);
        return buffer.array();
    }

    @Test
    public void rangesAndMissingFiles() throws Exception {
        AppContext context = (AppContext) RuntimeEnvironment.getApplication();
        // The server is held in a static field, so it is started here only when nothing earlier in
        // the process set it.
        if (SimpleWebServer.getServer() == null) { // started the way FileUtils starts it for a player
            SimpleWebServer server = new SimpleWebServer(context);
            ServerRunner.executeInstance(server, context.getContentResolver(), context.getMimeTypes());
            SimpleWebServer.setServer(server);
        }
        byte[] data = new byte[1000];
        new Random(2).nextBytes(data);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), data);
        // The request path is the file's absolute path on disk, written right after the host and
        // port.
        String url = "http://127.0.0.1:55555" + file.getAbsolutePath() + "?nature_parameter=com.selberen.bestcrypt.nature.JAVA_FILE";

        // With no Range header the whole 1000 bytes come back with status 200.
        HttpURLConnection whole = request(url, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(data, body(whole));

        // An open-ended range runs to the last byte: 990- on 1000 bytes gives 990-999, which is 10
        // bytes.
        HttpURLConnection open = request(url, "bytes=990-");
        assertEquals(206, open.getResponseCode());
        assertEquals("bytes 990-999/1000", open.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), body(open));

        // A suffix range counts from the end: -4 on 1000 bytes means bytes 996 to 999.
        HttpURLConnection suffix = request(url, "bytes=-4");
        assertEquals(206, suffix.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(data, 996, 1000), body(suffix));

        // An end past the file is clipped to the last byte, 999.
        HttpURLConnection beyondEnd = request(url, "bytes=990-5000");
        assertEquals("bytes 990-999/1000", beyondEnd.getHeaderField("Content-Range"));

        // A start equal to the length (1000) lies outside 0-999, so the answer is 416.
        assertEquals(416, request(url, "bytes=1000-").getResponseCode());
        // The replaced name points at a file that does not exist, so the answer is 404.
        assertEquals(404, request(url.replace("clip", "none"), null).getResponseCode());

        // HEAD: the length and no body, so the next request on the same connection gets the bytes
        try (Socket socket = new Socket("127.0.0.1", 55555)) {
            socket.setSoTimeout(10000);
            String path = url.substring("http://127.0.0.1:55555".length());
            socket.getOutputStream().write(("HEAD " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            // The headers are read one byte at a time, so nothing after the blank line is taken
            // from the stream. A buffered reader could read ahead into the next response.
            String head = headers(socket.getInputStream());
            // If HEAD sent a body, those bytes would be read as the start of the GET response, and
            // its status check would fail.
            assertTrue(head, head.startsWith("HTTP/1.1 200") && head.contains("Content-Length: 1000\r\n"));
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            String get = headers(socket.getInputStream());
            assertTrue(get, get.startsWith("HTTP/1.1 200"));
            byte[] bytes = new byte[data.length];
            // Exactly the file length is read after the GET headers, and it must match the data
            // byte for byte.
            new DataInputStream(socket.getInputStream()).readFully(bytes);
            assertArrayEquals(data, bytes);
        }
    }

    /** A response's status line and headers, up to the empty line. */
    private static String headers(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        // Reading stops at the first CRLF CRLF, so the stream is left at the first body byte.
        while (text.indexOf("\r\n\r\n") < 0) {
            text.append((char) in.read());
        }
        return text.toString();
    }

    private static HttpURLConnection request(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        return Viewers.read(connection.getInputStream());
    }

    /**
     * Searches depth first in child order and returns the first view of the type, or null when
     * there is none.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) return find((ViewGroup) child, type);
        }
        return null;
    }
}
