/*
 * Tests for the "Track info" context-menu action on bundled tracks and on live streams. For
 * streams, a local HttpServer plays the status page, and the test sets the response code and body
 * through fields it shares with the server thread. launchWithStream writes a two-track playlist
 * (stream, then bundled tone) before launching. trackInfo long-presses a row and picks the action,
 * then Host.pump lets the lookup finish. Bundled tag metadata is faked through
 * ShadowMediaMetadataRetriever, keyed by a DataSource transform.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the track's context menu: bundled tracks and SHOUTcast live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Started only by launchWithStream; tests without a stream leave it null.
     */
    private HttpServer server;
    /**
     * Counts only requests for /7.html, which is where the stream tests expect the status lookup
     * to go whatever the stream path is.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the server handler reads these on its own thread while the test thread
     * writes them.
     */
    private volatile int code = 200;
    private volatile String page;

    @After
    public void tearDown() {
        if (server != null) {
            // Zero delay stops at once, freeing the port between tests.
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() {
        // Every file descriptor maps to the "asset" key, so the metadata or exceptions registered
        // under that key apply to whichever bundled track is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        Audio281709 activity = Host.launch().get();

        // Row 1 is a bundled tone; a ProgressDialog shows until the lookup has run.
        Dialog progress = trackInfo(activity, 1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.pump();
        assertFalse(progress.isShowing());
        Dialog info = infoDialog();
        // The tag title and artist registered above do not appear; the title and description come
        // from the bundled track.
        assertEquals("Tone C (523 Hz)", text(info, R.id.title_text));
        assertEquals("A plain sine tone at 523 Hz.", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        // Fields read as listeners 12, online flag 1, peak 40, max 100, unique 9, bitrate 128;
        // everything after the sixth comma, commas included, is the song "Artist, Song".
        page = "<html><body>12,1,40,100,9,128,Artist, Song</body></html>";
        // The stream path is /live, yet one hit on /7.html is expected, so the lookup asks the
        // host's /7.html.
        Audio281709 activity = launchWithStream("/live");

        Dialog progress = trackInfo(activity, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.pump();
        assertEquals(1, hits.get());
        assertFalse(progress.isShowing());
        Dialog info = infoDialog();
        assertEquals("Radio\n\nArtist, Song", text(info, R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void unreadableStatusPageToastsThenShowsPlainInfo() throws Exception {
        // A 404 on the status path makes the lookup fail.
        code = 404;
        page = "not here";
        Audio281709 activity = launchWithStream("");

        Dialog progress = trackInfo(activity, 0);
        Host.pump();
        assertFalse(progress.isShowing());
        // No info dialog opened; the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The second request makes no new request (hits stays 1) and shows only the plain title.
        trackInfo(activity, 0);
        Host.pump();
        assertEquals(1, hits.get());
        Dialog info = infoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        page = "<body>1,1,1,10,1,64,Song</body>";
        Audio281709 activity = launchWithStream("/");

        Dialog progress = trackInfo(activity, 0);
        // Cancelled before any pumping, so the request is never sent and no toast or info dialog
        // follows.
        progress.cancel();
        Host.pump();
        assertEquals(0, hits.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Asked again, a fresh lookup runs
        trackInfo(activity, 0);
        Host.pump();
        assertEquals(1, hits.get());
        assertEquals("Radio\n\nSong", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void statusPageRules() throws Exception {
        // Offline without a song: the plain title and "offline"
        page = "<html><body>0,0,5,50,3,96,</body></html>";
        Audio281709 activity = launchWithStream("/");
        trackInfo(activity, 0);
        Host.pump();
        Dialog info = infoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is offline\nListeners: 0 (3 unique)"));

        // A page that is not a status line is an error
        page = "<html><body>SHOUTcast Administrator</body></html>";
        info.dismiss();
        trackInfo(activity, 0);
        Host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Unlike after a failure, the lookup after a successful one fetches again, giving two
        // hits.
        assertEquals(2, hits.get());
    }

    @Test
    public void nextLookupShowsNothingOfTheLastOne() throws Exception {
        page = "<body>7,1,8,20,5,32,Song</body>";
        Audio281709 activity = launchWithStream("/");
        trackInfo(activity, 0);
        Host.pump();
        ((AlertDialog) infoDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();

        trackInfo(activity, 1);
        Host.pump();
        Dialog info = infoDialog();
        assertEquals("Tone", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // Row 1 has an empty description, so that section is hidden and nothing carries over from
        // the stream.
        assertNull(text(info, R.id.description_text));
    }

    @Test
    public void failedTagLookupClosesTheProgressDialog() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever throws for the asset, so the tag lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"),
                new IllegalArgumentException("not audio"));
        Audio281709 activity = Host.launch().get();

        Dialog progress = trackInfo(activity, 0);
        Host.pump();
        assertFalse(progress.isShowing());
        // The progress dialog closes and no info dialog takes its place.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Long-presses row index and picks "Track info"; returns the dialog then shown. */
    private static Dialog trackInfo(Audio281709 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at a phone-sized 1080x1920 so rows exist as children
        // before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The row fills a fresh menu builder, as a real long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(index).createContextMenu(menu);
        MenuItem pick = null;
        for (int i = 0; i < menu.size(); i++) {
            // The last item titled "Track info" wins; if none is found, pick stays null.
            if ("Track info".contentEquals(menu.getItem(i).getTitle())) {
                pick = menu.getItem(i);
            }
        }
        // Called directly, so the screen acts as if the user picked the item.
        activity.onContextItemSelected(pick);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /** The text of a visible TextView in the dialog; null when its section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // findViewById must find the id, or getVisibility throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Starts a status server, saves a playlist of a live stream on it and a bundled track, launches. */
    private Audio281709 launchWithStream(String path) throws Exception {
        // Port 0 picks a free local port, read back below for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                hits.incrementAndGet();
                exchange.sendResponseHeaders(code, body.length);
            }
            else {
                // Any other path gets 404 but the same body, and hits does not change.
                exchange.sendResponseHeaders(404, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The playlist key and source type stay fixed; the Audio281709 screen is launched to read
        // this playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.key = "Audio281709/playlist_767629_495624_281709";
        builder.resourceType = Playlist.PlaylistBuilder.PlaylistBuilderSource.android_resource;
        // Parallel arrays for URLs, titles, descriptions and types: index 0 is the live stream on
        // the local server, index 1 is the bundled track1.mp3.
        builder.setTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + path, "track1.mp3"},
                new String[] {"Radio", "Tone"}, new String[] {"Live radio", ""}, new String[] {"stream", "asset"});
        // The playlist file is written before Host.launch, so it exists when the screen starts.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput("Audio281709_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        return Host.launch().get();
    }
}
