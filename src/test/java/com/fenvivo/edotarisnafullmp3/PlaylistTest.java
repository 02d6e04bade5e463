/*
 * Covers how the playlist is expanded from bundled resources, saved to and loaded from a JSON
 * file, and reported through Audio281709_PlaylistManager. It works both through the activity and
 * by sending intents straight to the manager. Each manager action is an intent named from a shared
 * prefix with its extras, and the helpers read back the manager's status and its broadcasts,
 * turned into short "ACTION STATUS" strings. broadcasts() also clears what it read, so every check
 * sees only the broadcasts since the previous one. The file in the app's files folder is edited
 * directly to make it fresh, stale or unreadable.
 */
package com.fenvivo.edotarisnafullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.fenvivo.edotarisnafullmp3.PlaylistStatus.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivo.edotarisnafullmp3.Playlist.RepeatMode;
import com.fenvivo.edotarisnafullmp3.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files folder.
     */
    private static final String FILE = "Audio281709_playlist.json";
    /**
     * Prefix shared by the manager's actions and broadcasts; extras use the EXTRA prefix instead.
     */
    private static final String PM = "com.fenvivo.edotarisnafullmp3.Audio281709.PlaylistManager.";
    private static final String EXTRA = "com.fenvivo.edotarisnafullmp3.PlaylistManager.extra.";
    /**
     * Rows as rows() prints them, "title: description", for the three bundled tones in order.
     */
    private static final List<String> BUNDLED = Arrays.asList("Tone A (440 Hz): A plain sine tone at 440 Hz.",
            "Tone C (523 Hz): A plain sine tone at 523 Hz.", "Tone E (659 Hz): A plain sine tone at 659 Hz.");
    /**
     * STATUS is missing from these broadcasts; getStringExtra returns null and string
     * concatenation prints it as null.
     */
    private static final List<String> EXPAND_SAVE = Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");

    @Test
    public void firstStartExpandsBundledTracksAndSavesThem() throws Exception {
        Audio281709 a = Host.launch().get();
        assertEquals(BUNDLED, rows(a));
        // With no file yet, the first start reports NOT_FOUND, expands the bundled tracks and then
        // saves them.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", EXPAND_SAVE.get(0), EXPAND_SAVE.get(1)), broadcasts());
        assertEquals(SAVED, status());
        Playlist p = adapter(a).playlist;
        assertTrue(p.getItem(2).isLocalAsset() && "Audio281709/playlist_767629_495624_281709".equals(p.folder));
    }

    @Test
    public void nextStartLoadsSavedFileUnlessStaleOrUnreadable() throws Exception {
        // Closing the first activity leaves a saved file behind, which is then edited so the next
        // start can be told apart from a fresh expansion.
        close(Host.launch());
        JSONObject json = json();
        json.getJSONArray("tracks").getJSONObject(0).put("title", "Saved A");
        write(json.toString());
        // Clears the broadcasts of the first run, so only the second launch's are read.
        broadcasts();
        ActivityController<Audio281709> c = Host.launch();
        assertEquals("Saved A: A plain sine tone at 440 Hz.", rows(c.get()).get(0));
        assertEquals("PLAYLIST_LOADED null", broadcasts().get(0));
        close(c);

        // A timestamp 86,460,000 ms (24 h 1 min) in the past is reported as STALE, and the bundled
        // tracks are expanded again instead.
        write(age(json(), -86460000L));
        broadcasts();
        c = Host.launch();
        assertEquals(BUNDLED, rows(c.get()));
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts().get(0));
        close(c);

        // Truncated JSON fails to load, so the bundled tracks come back and the file is rewritten
        // with all three tracks.
        write("{\"timestamp\": 1, \"tracks\": [");
        assertEquals(BUNDLED, rows(Host.launch().get()));
        assertEquals(3, json().getJSONArray("tracks").length());
    }

    @Test
    public void refreshExpandsAgainWhileShowingProgress() throws Exception {
        Audio281709 a = Host.launch().get();
        Playlist before = adapter(a).playlist;
        broadcasts();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        // While the refresh works, its menu item's action view is expanded as a progress sign;
        // once pending work has run it collapses.
        assertTrue(refresh.isActionViewExpanded());
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPAND_SAVE, broadcasts());
        // Refreshing builds a new Playlist object rather than updating the old one.
        assertNotSame(before, adapter(a).playlist);
        assertEquals(BUNDLED, rows(a));
    }

    @Test
    public void leavingSavesCurrentPlaylist() throws Exception {
        ActivityController<Audio281709> c = Host.launch();
        c.get().findViewById(R.id.indicator_shuffle).performClick();
        // The file is deleted first, so the shuffle mode and tracks read afterwards can only come
        // from the save made on leaving.
        assertTrue(Host.app().getFileStreamPath(FILE).delete());
        broadcasts();
        // Pausing and stopping without destroying is enough to trigger the save.
        c.pause().stop();
        Host.pump();
        expect(null, SAVED, "PLAYLIST_SAVED null");
        assertEquals("SHUFFLE 3", json().getString("shuffleMode") + " " + json().getJSONArray("tracks").length());
    }

    @Test
    public void managerReportsEachActionsStatus() throws Exception {
        // Starts from a clean state with no current playlist, so the first four actions all fail.
        Host.reset();
        Audio281709_PlaylistManager.setCurrentPlaylist(null);
        // An empty FILENAME replaces the default one and gives an ERROR broadcast. A missing file
        // is reported as PLAYLIST_NOT_LOADED NOT_FOUND instead.
        expect(manager("LOAD").putExtra(EXTRA + "FILENAME", ""), ERROR_LOADING, "ERROR ERROR_LOADING");
        expect(manager("LOAD"), NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
        // SAVE and EXPAND both need a current playlist; without one they fail with their own error
        // status.
        expect(manager("SAVE"), ERROR_SAVING, "ERROR ERROR_SAVING");
        expect(expand(), ERROR_EXPANDING, "ERROR ERROR_EXPANDING");

        // Once a playlist is current, EXPAND fills it and, because SAVE_AFTER_EXPANDING is set,
        // saves it. LOAD then gives back the same tracks and keeps the folder "k".
        Audio281709_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("k", 1).toPlaylist());
        expect(expand(), SAVED, EXPAND_SAVE.toArray(new String[0]));
        List<AudioItem> expanded = current().tracks;
        expect(manager("LOAD"), FRESH, "PLAYLIST_LOADED null");
        assertEquals(expanded, current().tracks);
        assertEquals("k", current().folder);

        JSONObject json = json();
        // age() changes this JSONObject in place, so the next call replaces the timestamp rather
        // than adding to it.
        write(age(json, -86460000L));
        expect(manager("LOAD"), STALE, "PLAYLIST_NOT_LOADED STALE");
        // A MAX_AGE_MILLISECS of 0 loads the day-old file as FRESH.
        expect(manager("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), FRESH, "PLAYLIST_LOADED null");
        // A timestamp a minute in the future also counts as STALE.
        write(age(json, 60000));
        expect(manager("LOAD"), STALE, "PLAYLIST_NOT_LOADED STALE");
        // An empty file is still reported as PLAYLIST_NOT_LOADED, but with ERROR_LOADING as the
        // status.
        write("");
        expect(manager("LOAD"), ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");

        // CANCEL goes straight to onStartCommand on the running manager service. Every action that
        // follows reports a cancelled status.
        Host.service(Audio281709_PlaylistManager.class).onStartCommand(manager("CANCEL"), 0, 1);
        expect(manager("LOAD"), CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
        Host.deliver(expand());
        assertEquals(CANCELLED_EXPANDING, status());
        // Compared as a set, so the cancelled expansion counts however many identical ERROR
        // broadcasts it sends.
        assertEquals(Collections.singleton("ERROR CANCELLED_EXPANDING"), new HashSet<>(broadcasts()));
    }

    @Test
    public void shuffleAndRepeatShowAndPersist() throws Exception {
        ActivityController<Audio281709> c = Host.launch();
        Audio281709 a = c.get();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // Lit or not is judged by the colour filter; see active().
        assertFalse(active(a, shuffle));
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(active(a, shuffle));
        Playlist p = adapter(a).playlist;
        // The shuffled order must hold exactly the playlist's tracks. The next and prev steps are
        // checked against this order.
        List<AudioItem> order = new ArrayList<>(p.shuffledTracks);
        assertEquals(new HashSet<>(p.tracks), new HashSet<>(order));
        // With shuffle on, the first next goes to shuffled position 0, then 1 and 2, wraps to 0,
        // and prev from 0 wraps back to 2.
        for (int[] step : new int[][] {{R.id.next, 0}, {R.id.next, 1}, {R.id.next, 2}, {R.id.next, 0}, {R.id.prev, 2}}) {
            a.findViewById(step[0]).performClick();
            Host.pump();
            assertSame(order.get(step[1]), p.getCurrentItem());
        }

        // Each tap on the repeat indicator moves one step along ONE_TRACK, ALL_TRACKS, OFF, with
        // its toast and icon. The indicator is lit only for the first two.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, active(a, repeat));
        }

        Menu menu = shadowOf(a).getOptionsMenu();
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertFalse(active(a, shuffle));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertTrue(active(a, shuffle) && active(a, repeat));
        // Closing saves the modes, and the next launch must restore both the lit indicators and
        // the checked menu items.
        close(c);

        a = Host.launch().get();
        assertTrue(active(a, a.findViewById(R.id.indicator_shuffle)) && active(a, a.findViewById(R.id.indicator_repeat)));
        menu = shadowOf(a).getOptionsMenu();
        // Check marks are set when the menu is prepared, so onPrepareOptionsMenu is called before
        // they are read.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        p = adapter(a).playlist;
        assertTrue(p.shuffleMode == ShuffleMode.SHUFFLE && p.repeatMode == RepeatMode.ALL_TRACKS);
    }

    @Test
    public void trackTypesDecideSourceAndSurviveTheFile() throws Exception {
        // Track types "asset", "file" and "stream" decide each track's source.
        Playlist p = expander(new String[] {"asset", "file", "stream"}).toPlaylist();
        List<AudioItem> t = p.tracks;
        assertEquals(Arrays.asList(AudioItem.Source.ASSET, AudioItem.Source.REMOTE_FILE, AudioItem.Source.LIVE_STREAM),
                Arrays.asList(t.get(0).source, t.get(1).source, t.get(2).source));
        // Changed after expansion, so the round trip must carry fields set later, not only what
        // the expander produced.
        t.get(1).artist = "Artist";
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Written with PlaylistFile's own writer, in mode 0, MODE_PRIVATE, then read back through
        // PlaylistFile.load and the Playlist constructor.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(Host.app(), FILE);
        Playlist back = new Playlist(file, Host.app());
        assertEquals(t, back.tracks);
        // The 2 passed to the expander comes back as version, together with the repeat mode and
        // the folder.
        assertTrue(back.repeatMode == RepeatMode.ONE_TRACK && back.version == 2 && "k".equals(back.folder));
    }

    private static Playlist.PlaylistExpander expander(String[] types) {
        // Three tracks, one per kind of source. Track B has a null description, so the round trip
        // must cope with nulls.
        return new Playlist.PlaylistExpander("k", 2).expand(new String[] {"a.mp3", "http://h/b.mp3", "http://h:8000/"},
                new String[] {"A", "B", "C"}, new String[] {"x", null, "z"}, types);
    }

    private static Intent manager(String action) {
        // An explicit intent to the manager service. putExtra replaces a key, so callers can
        // override FILENAME.
        return new Intent(PM + "action." + action, null, Host.app(), Audio281709_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expand() {
        // EXPAND with the app's track resource arrays, asking for a save afterwards.
        return manager("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio281709_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio281709_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio281709_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio281709_track_types);
    }

    /** Delivers the intent if any, then checks the status and the manager's broadcasts. */
    private static void expect(Intent intent, PlaylistStatus status, String... broadcasts) {
        // A null intent checks the state left by earlier steps without sending anything.
        if (intent != null) {
            Host.deliver(intent);
        }
        assertEquals(status, status());
        assertEquals(Arrays.asList(broadcasts), broadcasts());
    }

    private static Playlist current() {
        return Audio281709_PlaylistManager.getCurrentPlaylist();
    }

    private static PlaylistStatus status() {
        // Status is read through the app context, so it reflects what the manager stored, not a
        // local copy.
        return Audio281709_PlaylistManager.getStatus(Host.app());
    }

    /** The manager's broadcasts as "ACTION STATUS"; forgets all broadcasts. */
    private static List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
            if (i.getAction().startsWith(PM)) {
                // Strips the prefix and the next ten characters, so an action ending in
                // PLAYLIST_SAVED with no status reads "PLAYLIST_SAVED null".
                result.add(i.getAction().substring(PM.length() + 10) + " " + i.getStringExtra(EXTRA + "STATUS"));
            }
        }
        shadowOf(Host.app()).clearBroadcastIntents();
        return result;
    }

    private static void close(ActivityController<Audio281709> c) {
        // Runs the full shutdown, so the activity's save on leaving happens; the pump then lets it
        // finish.
        c.pause().stop().destroy();
        Host.pump();
    }

    private static JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Host.app().getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    /** The file's JSON with its timestamp moved from now by ms. */
    private static String age(JSONObject json, long ms) throws Exception {
        return json.put("timestamp", System.currentTimeMillis() + ms).toString();
    }

    private static void write(String text) throws Exception {
        Files.write(Host.app().getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static PlaylistAdapter adapter(Audio281709 a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /** Title and description of each row the list shows. */
    private static List<String> rows(Audio281709 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only rows attached as children are read, which for three tracks is all of them.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    /** An indicator is lit when it has the play button's (active) colour. */
    private static boolean active(Audio281709 a, ImageView indicator) {
        // Relies on the play button always carrying the active colour filter; equals compares the
        // filters, not the views.
        return indicator.getColorFilter().equals(((ImageView) a.findViewById(R.id.play)).getColorFilter());
    }
}
