/*
 * In-memory audio cache keyed by track URL, with two serialised forms that must stay in step:
 * writeTo and readFrom for the private file used by AudioCacheSaver and AudioCacheLoader, and
 * writeToParcel and CREATOR for passing the map in intents. Both write a count followed by each
 * entry's fields in the same order (URL, path, progress, status name, downloaded flag), and the
 * readers consume them in exactly that order. Adding a CacheItem field therefore means changing
 * all four. Statuses are stored by enum name, so renaming a CacheState constant makes older data
 * fail to load.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem per track URL. The setters make the entry when it is missing, and
 * every status change is passed to the listener. The methods are synchronized because the
 * activity's sync task uses the cache off the main thread. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheConnectionHolder, Parcelable {

    /** Shared placeholder for "no cache"; AudioCacheService replaces it with its own map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * An entry exists once any setter has touched its URL, even if only its progress was set.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Called under the map's lock, on whichever thread changed the status.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry for the URL, made when missing. */
    private CacheItem entry(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String filename) {
        // For an unknown URL a fresh CacheItem is returned but not stored, so changes made to it
        // do not reach the map.
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean isCached(String filename) {
        CacheItem item = items.get(filename);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    @Override
    public String getDirectory() {
        // A fixed app folder on external storage. It needs no lock because it reads no map state.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.fenvivo.edotarisnafullmp3/cache";
    }

    @Override
    public synchronized String getFilePath(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String filename, int progress) {
        entry(filename).progress = progress;
    }

    @Override
    public synchronized void setItemStatus(String filename, int progress, CacheItem.CacheState status) {
        // Progress is stored before the status change, so a listener that reads the entry sees the
        // new progress.
        entry(filename).progress = progress;
        setStatus(filename, status);
    }

    @Override
    public synchronized void setStatus(String filename, CacheItem.CacheState status) {
        CacheItem item = entry(filename);
        // Setting the same status again does nothing, so the listener fires only on real
        // transitions; for example, setting DOWNLOADING twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String filename, String filePath) {
        entry(filename).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String filename, boolean downloaded) {
        entry(filename).downloaded = downloaded;
    }

    @Override
    public String getTempPath(String toPath) {
        return toPath + ".part";
    }

    /** The cache directory plus a name-based UUID of the URL and the URL's file extension. */
    @Override
    public String generatePath(String fromUri) {
        // A name-based UUID gives the same URL the same name on every run, so a track always maps
        // to the same file.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return getDirectory() + "/" + name + (extension.length() > 0 ? "." + extension : "");
    }

    /** Writes the entries (not the listener) for AudioCacheSaver; readFrom reads them back. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first, so readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
    }

    /** Reads a map written by writeTo; an unknown status name throws IllegalArgumentException. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Counts down from the stored size, so a count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            // entry creates the record, and a URL repeated in the data overwrites its earlier
            // record.
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            // The flag goes out as 0 or 1, and createFromParcel maps any nonzero value back to
            // true.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for a name that is not in CacheState.
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
