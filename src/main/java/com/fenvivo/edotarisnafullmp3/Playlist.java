/*
 * Holds a playlist's metadata and tracks plus the current position, and works out next and
 * previous from the shuffle and repeat settings. currentIndex always indexes tracks, never
 * shuffledTracks: playOrder picks the list to walk, and moveTo maps a position in it back to a
 * tracks index. Three nested classes produce Playlists: PlaylistBuilder from arrays in code,
 * PlaylistFile by loading or writing the JSON form in private storage, and PlaylistExpander from
 * resource arrays. PlaylistFile and PlaylistExpander can be cancelled from another thread through
 * their volatile state fields; the loader also checks that state while it parses.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a current position, shuffle order and repeat rule. Assets are
 * found under `folder` in the app's assets.
 */
public class Playlist {

    /**
     * Only SHUFFLE changes play order, making next and previous walk shuffledTracks instead of
     * tracks.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and OFF act only on AUTOMATIC advance. A MANUAL next always moves on and wraps
     * past the end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the prev/next buttons. AUTOMATIC: the player reached a track's end. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** How the playlist was put together. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * PlaylistFile.load and write and the Playlist(PlaylistFile, Context) constructor each list
     * these fields by hand; a new field must be added to all three to survive a save and reload.
     */
    public String id;
    public int version;
    public String key, name, description, imageUrl, splashUrl, owner, folder, tag;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither saved by write nor copied by the copy constructor; here only isPlayingIndex reads
     * it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /** The tracks in shuffle order; null until first shuffled. */
    public ArrayList<AudioItem> shuffledTracks;

    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getItem treats an
     * out-of-range index as no track.
     */
    private int currentIndex = -1;

    /**
     * Used by the builder, the expander and the loader, which fill the public fields directly.
     */
    Playlist() {
    }

    /** Builds the playlist a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist must already be set, by a completed load or the PlaylistFile(Playlist)
        // constructor; otherwise this line throws NullPointerException.
        Playlist p = file.playlist;
        id = p.id;
        version = p.version;
        key = p.key;
        name = p.name;
        description = p.description;
        imageUrl = p.imageUrl;
        splashUrl = p.splashUrl;
        owner = p.owner;
        folder = p.folder;
        tag = p.tag;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        // The track list is shared with the source playlist, not copied, while shuffledTracks,
        // currentIndex and playerState start fresh.
        tracks = p.tracks;
    }

    /** Nothing to check: kept for the callers that ask before syncing playlists. */
    public static void verify() {
    }

    /** Whether the app can keep its playlist saved, i.e. its private files directory is there. */
    public static boolean hasSavedPlaylist(Context context) {
        // A null result and a directory that does not exist both give false.
        File dir = context.getFilesDir();
        return dir != null && dir.exists();
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < tracks.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrlAt(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    /** True when i is the current track and the player has it loaded (not stopped). */
    public boolean isPlayingIndex(int i) {
        return i == currentIndex && isValidIndex(i) && playerState != AudioService.PlaybackState.Stopped;
    }

    /** Same playlist means same key. */
    public boolean matches(Playlist other) {
        // Two playlists with null keys match each other. Other fields, tracks included, are not
        // compared.
        return other != null && Objects.equals(key, other.key);
    }

    /** Makes shuffledTracks a new random order of the tracks. */
    public void shuffle() {
        // tracks is copied first so its own order is kept. Each call replaces the previous
        // shuffled order.
        shuffledTracks = new ArrayList<AudioItem>(tracks);
        Collections.shuffle(shuffledTracks);
    }

    /**
     * Moves to the next track in play order. AUTOMATIC with ONE_TRACK stays on the current track;
     * past the last track MANUAL and ALL_TRACKS wrap, AUTOMATIC with OFF returns null (stop) and
     * leaves the index as it was.
     */
    public AudioItem next(AdvanceMode mode) {
        // An empty list returns null before anything else and leaves currentIndex unchanged.
        if (tracks.isEmpty()) {
            return null;
        }
        // With no current track yet, ONE_TRACK falls through, and the first track in play order is
        // chosen.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        List<AudioItem> order = playOrder();
        // Example: with 3 tracks in SEQUENTIAL order and currentIndex 2, pos becomes 3, past the
        // end. AUTOMATIC with OFF then returns null; anything else wraps to 0. With currentIndex
        // -1, pos is 0, the first track.
        int pos = positionInOrder(order) + 1;
        if (pos >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return null;
            }
            // MANUAL wraps whatever repeatMode is, and so does AUTOMATIC with ALL_TRACKS or
            // ONE_TRACK.
            pos = 0;
        }
        return moveTo(order, pos);
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public AudioItem previous() {
        if (tracks.isEmpty()) {
            return null;
        }
        List<AudioItem> order = playOrder();
        // With no current track, positionInOrder gives -1, so pos is -2 and wraps to the last
        // track in play order.
        int pos = positionInOrder(order) - 1;
        if (pos < 0) {
            pos = order.size() - 1;
        }
        return moveTo(order, pos);
    }

    /** The tracks in the order they play, shuffling first if the shuffle order is missing or stale. */
    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return tracks;
        }
        // Staleness is judged by size alone. A size change reshuffles everything, while a list
        // edited without changing its size keeps its existing shuffled order.
        if (shuffledTracks == null || shuffledTracks.size() != tracks.size()) {
            shuffle();
        }
        return shuffledTracks;
    }

    /** Where the current track sits in the order, -1 when there is none. */
    private int positionInOrder(List<AudioItem> order) {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // The identity test tells sequential mode apart. In shuffle mode the track is found with
        // indexOf, which uses equals: among duplicates the first match wins, and a track not in
        // the order gives -1, treated as no current track.
        return order == tracks ? currentIndex : order.indexOf(tracks.get(currentIndex));
    }

    private AudioItem moveTo(List<AudioItem> order, int pos) {
        AudioItem item = order.get(pos);
        // currentIndex must refer to tracks, so a shuffled position is mapped back through
        // indexOf; with duplicate items the first occurrence is taken.
        currentIndex = order == tracks ? pos : tracks.indexOf(item);
        return getCurrentItem();
    }

    /**
     * Every array must be longer than i, or ArrayIndexOutOfBoundsException is thrown.
     */
    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], types[i]);
    }

    /**
     * Builds a playlist in code. With resourceType android_resource the tracks are assets in the
     * folder named by key.
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderSource { android_resource }

        public String key;
        public PlaylistBuilderSource resourceType;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** One track per entry of the four parallel arrays (file, title, description, type). */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before rather than appending. files sets the count, so the
            // other three arrays must be at least as long.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(makeItem(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // id and key are both the builder's key; version stays 0, and name, description and
            // the URLs stay null.
            p.id = key;
            p.key = key;
            // Only android_resource gives the playlist an asset folder, named by key; a null
            // resourceType leaves folder null.
            p.folder = resourceType == PlaylistBuilderSource.android_resource ? key : null;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.owner = owner;
            // Copied so later setTracks calls on this builder do not change playlists it has
            // already built.
            p.tracks = new ArrayList<AudioItem>(tracks);
            return p;
        }
    }

    /**
     * A playlist as stored in the app's files, as JSON. `state` may be set to CANCELLED from
     * another thread to stop a load.
     */
    public static class PlaylistFile {

        /**
         * load sets LOADING, then COMPLETED or FAILED. CANCELLED is only set from outside, and
         * load never overwrites it.
         */
        public enum PlaylistState { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so the loading thread sees a cancel set by another thread.
         */
        public volatile PlaylistState state;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Null until a load succeeds or the PlaylistFile(Playlist) constructor supplies it. The
         * outer Playlist constructor reads this private field directly.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file. A missing file throws
         * FileNotFoundException; content that is not a valid playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading starts is never opened, and state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = PlaylistState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws here, after state became LOADING and outside the try, so state
            // stays LOADING rather than FAILED.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after every read, so a cancel returns within one 8 KiB buffer; the
                    // finally block still closes the stream, and state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Read errors set FAILED and are rethrown, unlike the parse errors below, which
                // only set the state.
                state = PlaylistState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            try {
                // Decoded as UTF-8, the same charset write encodes with.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // string() gives null for absent or JSON-null keys. version, source, shuffleMode,
                // repeatMode, tracks and timestamp are required: a missing one throws
                // JSONException and the load ends FAILED.
                p.id = string(json, "id");
                p.version = json.getInt("version");
                p.key = string(json, "key");
                p.name = string(json, "name");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                p.splashUrl = string(json, "splashUrl");
                p.owner = string(json, "owner");
                p.folder = string(json, "folder");
                p.tag = string(json, "tag");
                // valueOf throws IllegalArgumentException for a name that is not a constant, and
                // the catch below treats it like bad JSON.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel during parsing returns before playlist is assigned, so playlist
                    // keeps its earlier value.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = array.getJSONObject(i);
                    // Each track's source is required; artist, album and year may be absent and
                    // stay null.
                    AudioItem item = new AudioItem(string(t, "url"), string(t, "title"),
                            string(t, "description"), t.getString("source"));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // playlist is assigned even when a cancel arrives during parsing; state then stays
                // CANCELLED with a complete playlist.
                playlist = p;
                if (!isCancelled()) {
                    state = PlaylistState.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A cancel outranks FAILED, so a cancelled load reports CANCELLED whatever the
                // parse outcome.
                if (!isCancelled()) {
                    state = PlaylistState.FAILED;
                }
            }
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The stamp is taken before serialising, so it changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            // Throws NullPointerException below when no playlist was loaded or given.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                // Key names here must match the ones load reads; renaming a key on one side only
                // makes saved files fail to load.
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("version", p.version);
                json.put("key", p.key);
                json.put("name", p.name);
                json.put("description", p.description);
                json.put("imageUrl", p.imageUrl);
                json.put("splashUrl", p.splashUrl);
                json.put("owner", p.owner);
                json.put("folder", p.folder);
                json.put("tag", p.tag);
                json.put("source", p.source.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : p.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    // item.source.type is saved under "source", and load passes it back as the
                    // AudioItem constructor's fourth argument.
                    t.put("source", item.source.type);
                    array.put(t);
                }
                json.put("tracks", array);
                // Raw UTF-8 bytes with no length prefix, so a reader must take the whole stream,
                // as load does.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers handle only IOException.
                throw new IOException(e);
            }
        }

        /** A string value, null when absent (null values are not written). */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Turns the resource arrays of a playlist into its tracks on the manager's worker thread.
     * cancel() may be called from another thread and stops the expansion between tracks.
     */
    public static class PlaylistExpander {

        /**
         * expand moves PENDING to EXPANDING to EXPANDED. cancel() can set CANCELLED at any time,
         * and expand never overwrites it.
         */
        public enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * expand does not fill these; set them before toPlaylist to carry them into the playlist.
         */
        public String name, splashUrl, description, imageUrl;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final int version;
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /** Adds one track per entry of the four parallel arrays; returns this. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander adds nothing and keeps its tracks as they are.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            // Each call appends, so two expand calls give both sets of tracks. Every array must be
            // at least as long as files.
            for (int i = 0; i < files.length; i++) {
                // Checked per track, so a cancel keeps the tracks already added, and toPlaylist
                // still returns them.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(makeItem(files, titles, descriptions, types, i));
            }
            // Rechecked so a cancel during the last track is not overwritten by EXPANDED.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /** The expanded playlist; its key and asset folder are the id. */
        public Playlist toPlaylist() {
            Playlist p = new Playlist();
            p.id = id;
            p.version = version;
            p.key = id;
            p.folder = id;
            p.name = name;
            p.splashUrl = splashUrl;
            p.description = description;
            p.imageUrl = imageUrl;
            // Copied so later expand calls do not change the returned playlist; shuffle, repeat
            // and source keep their defaults.
            p.tracks = new ArrayList<AudioItem>(tracks);
            return p;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
