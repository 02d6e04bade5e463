/*
 * Tests the audio cache end to end under Robolectric. Commands go to AudioCacheService as started
 * intents through Host, a local HttpServer serves fixed bodies, and results are checked in the
 * service's state, the files on disk and the broadcasts sent. Some tests drive the cache through
 * the screen's context menu, launching Audio281709 over a playlist written beforehand. setUp gives
 * each test a fresh server and Host, and tearDown frees any stalled response before stopping the
 * server.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.fenvivo.edotarisnafullmp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix shared by the cache service's action, broadcast and extra names.
     */
    private static final String P = "com.fenvivo.edotarisnafullmp3.";
    /**
     * Prefix for every extra key, e.g. X + "AUTOPLAY".
     */
    private static final String X = P + "extra.";
    /**
     * Holds back the rest of every slow response until counted down; one count releases them all.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Set by screen so a test can stop and start the launched activity.
     */
    private ActivityController<Audio281709> controller;

    /** Serves body(path): "html" paths as text/html, "slow" ones pause after 1000 bytes until released. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = body(path);
            // Any path containing html is answered as a web page; everything else is answered as
            // audio.
            ex.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 40000-byte length is declared up front, so the client expects the whole
            // body even while a slow response stalls.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 1000 bytes go out and are flushed before any pause, so a stalled
                // download already has data and a .part file.
                out.write(body, 0, 1000);
                out.flush();
                if (path.contains("slow")) {
                    release.await();
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Resetting here keeps service instances and queued tasks from leaking between tests.
        Host.reset();
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler still parked on a slow path.
        release.countDown();
        server.stop(0);
    }

    /**
     * Each byte is its index plus the path's hash code, truncated to a byte. Bodies therefore
     * differ between paths whose hash codes differ in the low byte. Paths keep their leading
     * slash, so tests call body("/a.mp3").
     */
    private static byte[] body(String path) {
        byte[] b = new byte[40000];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i + path.hashCode());
        }
        return b;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Builds an explicit start intent for AudioCacheService. For example, action DOWNLOAD gives P
     * + "AudioCache.action.DOWNLOAD", with the value stored under X + extra.
     */
    private static Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(X + extra, value);
    }

    /**
     * Pumping after delivery lets any broadcasts, started services and tasks the command sets off
     * finish before the test asserts.
     */
    private static void send(Intent intent) {
        Host.deliver(intent);
        Host.pump();
    }

    private static void download(String url) {
        send(command("DOWNLOAD", "FROM_URI", url));
    }

    /** The last AudioCache broadcast with that name, or null. */
    private static Intent last(String name) {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Scans newest first, so a repeated broadcast yields its latest copy.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static int indexOf(String name) {
        // Gives -1 when no such broadcast was sent, since last then returns null and the list
        // holds no null.
        return shadowOf(Host.app()).getBroadcastIntents().indexOf(last(name));
    }

    /** Waits (at most 10 s) for a worker's result, letting the main thread take its broadcasts. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms. Each round idles the main looper so broadcasts posted by a worker
        // thread get delivered, and the assertion fails once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the screen over a saved playlist of remote files named by the paths. */
    private Audio281709 screen(String... paths) throws Exception {
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = base + paths[i];
            types[i] = "file";
        }
        // Titles and the second string array are both the bare paths, which is why the player
        // later reports titles like "b.mp3".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.key = "Audio281709/playlist_767629_495624_281709";
        builder.setTracks(urls, paths, paths, types);
        // Written before launching, so the screen opens with exactly these tracks.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput("Audio281709_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        // launch resets Host, so any service created before this call is replaced by a fresh one.
        controller = Host.launch();
        return controller.get();
    }

    private static void select(Audio281709 screen, int group, int track) {
        // The item id is the track index and the group id selects the action. A false return from
        // onContextItemSelected fails the test.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void downloadStoresFileThenReportsAlreadyInCache() throws Exception {
        String url = base + "a.mp3";
        // The AUTOPLAY flag on the command must come back on the DOWNLOADED broadcast.
        send(command("DOWNLOAD", "FROM_URI", url).putExtra(X + "AUTOPLAY", true));
        File file = new File(cache().getFilePath(url));
        assertEquals(cache().getDirectory(), file.getParent());
        assertArrayEquals(body("/a.mp3"), read(file));
        assertTrue(cache().isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(url));
        // DOWNLOADING must be broadcast before DOWNLOADED.
        assertTrue(indexOf("DOWNLOADING") >= 0 && indexOf("DOWNLOADING") < indexOf("DOWNLOADED"));
        assertTrue(last("DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));

        // A second request for a cached URL must report the existing path under ALREADY_IN_CACHE.
        download(url);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        String url = base + "html.mp3";
        download(url);
        assertEquals(CacheState.ERROR, cache().getStatus(url));
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, last("ERROR").getStringExtra(X + "FILE"));
        // Neither the final file nor its .part may remain after the refusal.
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertFalse(new File(cache().getFilePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndKeepsEntryReady() {
        String url = base + "a.mp3";
        download(url);
        File file = new File(cache().getFilePath(url));
        send(command("DELETE", "FROM_URI", url));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        // The entry is kept, reset to READY, rather than dropped.
        assertEquals(CacheState.READY, cache().getStatus(url));
        assertFalse(cache().isCached(url));
    }

    @Test
    public void savedCacheLoadsBackAndScreenLoadsItOnBind() throws Exception {
        String url = base + "a.mp3";
        download(url);
        send(command("SAVE_CACHE", "FILENAME", "Audio281709_cache.dat"));
        assertNotNull(last("SAVED"));
        // The status is changed in memory only, so the load below has to restore DOWNLOADED from
        // the saved file.
        cache().setStatus(url, CacheState.ERROR);
        send(command("LOAD_CACHE", "FILENAME", "Audio281709_cache.dat"));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(url));
        assertTrue(cache().isCached(url));

        // These commands are delivered without pumping. The save must start exactly one
        // AudioCacheSaver, the load must start nothing more, and running the saver must leave the
        // service holding a different cache object.
        CacheConnectionHolder before = cache().cache;
        Host.deliver(command("SAVE_CACHE", "FILENAME", "Audio281709_cache.dat"));
        Host.deliver(command("LOAD_CACHE", "FILENAME", "Audio281709_cache.dat"));
        Intent saver = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.deliver(saver);
        Host.pump();
        assertNotSame(before, cache().cache);

        // Loading a file that was never written still reports LOADED with its name, and leaves the
        // URL out of the cache.
        send(command("LOAD_CACHE", "FILENAME", "never_saved.dat"));
        assertEquals("never_saved.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(cache().contains(url));

        // The fresh cache service that launch creates must pick up the saved entry, and its file
        // must still be there.
        screen("a.mp3");
        assertTrue(cache().isCached(url));
        assertTrue(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void contextMenuActionsReachCacheService() throws Exception {
        Audio281709 screen = screen("a.mp3", "b.mp3");
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        AudioService player = Host.service(AudioService.class);
        // Group 12 on track 0 must cache a without AUTOPLAY and leave the player stopped.
        select(screen, 12, 0);
        Host.pump();
        assertTrue(cache().isCached(a));
        assertFalse(last("DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", true));
        assertTrue(player.isStopped());
        // Group 11 caches b with AUTOPLAY; 20 ms of main-thread time lets the player start it.
        select(screen, 11, 1);
        Host.advance(20);
        assertTrue(cache().isCached(b));
        assertTrue(last("DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));
        assertTrue(player.isPlaying());
        assertEquals("b.mp3", player.getNowPlayingTitle());
        // Group 11 on an already cached track reports ALREADY_IN_CACHE and still plays it.
        select(screen, 11, 0);
        Host.advance(20);
        assertNotNull(last("ALREADY_IN_CACHE"));
        assertTrue(player.isPlaying());
        assertEquals("a.mp3", player.getNowPlayingTitle());

        // Group 18 must reset the progress set here back to 0.
        cache().setProgress(a, 50);
        select(screen, 18, 0);
        assertEquals(0, cache().getItem(a).progress);

        File file = new File(cache().getFilePath(a));
        // Group 19 must delete a's cached file.
        select(screen, 19, 0);
        Host.pump();
        assertFalse(file.exists());
    }

    @Test
    public void cancelDuringDownloadGivesCancelled() throws Exception {
        Audio281709 screen = screen("slow.mp3");
        String url = base + "slow.mp3";
        FileDownloader downloader = Host.service(FileDownloader.class);
        select(screen, 12, 0);
        // The started intent is handed to the downloader directly, and progress is then polled
        // with await instead of pumped.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
        File part = new File(cache().getFilePath(url) + ".part");
        // A non-empty .part file while DOWNLOADING shows that the first 1000 bytes have arrived
        // and the server is stalled.
        await(() -> part.length() > 0 && cache().getStatus(url) == CacheState.DOWNLOADING);

        // Group 13 on the same track queues the cancel, which is delivered with the next start id.
        select(screen, 13, 0);
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        // The stalled response is released only after the cancel is delivered, so the cancel lands
        // mid-download.
        release.countDown();
        await(() -> cache().getStatus(url) == CacheState.CANCELLED);
        Host.pump();
        assertEquals(CacheState.CANCELLED.name(), last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        // Cancelling must leave neither the .part file nor the final file.
        assertFalse(part.exists());
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void syncMarksFileDeletedOutsideAppNotDownloaded() throws Exception {
        Audio281709 screen = screen("a.mp3", "b.mp3");
        select(screen, 12, 0);
        select(screen, 12, 1);
        Host.pump();
        String b = base + "b.mp3";
        // b's file is deleted without telling the service; stopping and starting the screen must
        // notice it.
        assertTrue(new File(cache().getFilePath(b)).delete());
        controller.stop();
        controller.start();
        Host.pump();
        assertFalse(cache().isCached(b));
        assertTrue(cache().isCached(base + "a.mp3"));
    }

    @Test
    public void freshCacheServiceMarksFileDeletedOutsideAppOnceLoaded() throws Exception {
        String url = base + "a.mp3";
        download(url);
        send(command("SAVE_CACHE", "FILENAME", "Audio281709_cache.dat"));
        // The saved cache still lists the URL while its file is already gone.
        assertTrue(new File(cache().getFilePath(url)).delete());
        screen("a.mp3");
        // The fresh service must keep the entry but not count it as cached.
        assertTrue(cache().contains(url));
        assertFalse(cache().isCached(url));
    }

    @Test
    public void sameFileNamesKeepApartAndMissingFileIsFetchedAgain() throws Exception {
        String x = base + "x/t.mp3";
        String y = base + "y/t.mp3";
        download(x);
        download(y);
        // The same file name under different directories must map to different cache files.
        assertNotEquals(cache().getFilePath(x), cache().getFilePath(y));
        assertArrayEquals(body("/x/t.mp3"), read(new File(cache().getFilePath(x))));

        // Deleting y's file must make the next request download it again.
        new File(cache().getFilePath(y)).delete();
        download(y);
        // No ALREADY_IN_CACHE was broadcast anywhere in this test, so neither download was treated
        // as already cached.
        assertNull(last("ALREADY_IN_CACHE"));
        assertArrayEquals(body("/y/t.mp3"), read(new File(cache().getFilePath(y))));
    }

    @Test
    public void cacheSurvivesParcelAndUnreadableFileIsError() throws Exception {
        String url = base + "a.mp3";
        download(url);
        cache().setProgress(url, 7);
        // A round trip through a Parcel must keep the status, path and progress.
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) cache().cache).writeToParcel(parcel, 0);
        // Rewinds to the start before reading back what was just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isCached(url));
        assertEquals(CacheState.DOWNLOADED, copy.getStatus(url));
        assertEquals(cache().getFilePath(url), copy.getFilePath(url));
        assertEquals(7, copy.getItem(url).progress);

        // A five-byte file that the loader can't read as a cache.
        try (FileOutputStream out = Host.app().openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 5, 1});
        }
        send(command("LOAD_CACHE", "FILENAME", "bad.dat"));
        // The failed load broadcasts ERROR with an empty FILE extra, sends no LOADED, and leaves
        // the cache already in memory in place.
        assertEquals("", last("ERROR").getStringExtra(X + "FILE"));
        assertNull(last("LOADED"));
        assertTrue(cache().isCached(url));
    }
}
