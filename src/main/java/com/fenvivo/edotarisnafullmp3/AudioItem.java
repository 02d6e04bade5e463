/*
 * Describes a single track and travels between components as a Parcelable. The constructor maps
 * the resource type string to a Source once, and the Source then decides the item's behaviour:
 * ASSET items are opened from the app's assets and hide their URL, REMOTE_FILE items can be
 * cached, and LIVE_STREAM items count as streaming. Equality compares every field including
 * source, and AudioService relies on isSameItem to tell whether a paused track is the one being
 * asked for.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (url), what to show for it, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, named in the resource arrays by its type string. */
    public enum Source {
        ASSET("asset"), REMOTE_FILE("file"), LIVE_STREAM("stream");

        /**
         * This is the string used in resource data. It differs from name(), which is what the
         * parcel stores.
         */
        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** The source named by a type string; anything unknown counts as a remote file. */
        static Source fromType(String type) {
            for (Source s : values()) {
                if (s.type.equals(type)) {
                    return s;
                }
            }
            // For example, "stream" gives LIVE_STREAM, while null, "" or "mp3" give REMOTE_FILE.
            return REMOTE_FILE;
        }
    }

    /**
     * The constructor does not set artist, album or year, so they start null.
     */
    public String url, title, description, artist, album, year;
    public Source source;

    public AudioItem(String url, String title, String description, String typeString) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = Source.fromType(typeString);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and turns source back from
     * its enum name through valueOf.
     */
    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files can be downloaded to the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return source == Source.REMOTE_FILE;
    }

    /** Remote and live items show their URL in the now-playing text; a bare asset name does not. */
    public boolean isUrlShown() {
        return source != Source.ASSET;
    }

    /** An item with blank fields that matches no real track. */
    public static AudioItem empty() {
        // Built with the type string "asset", so it counts as a local asset and its empty URL is
        // not shown.
        return new AudioItem("", "", "", Source.ASSET.type);
    }

    /** True when both are null or both are equal. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The URL without surrounding blanks, ready for a case-insensitive comparison. */
    public static String normalizeUrl(String url) {
        return url == null ? null : url.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Objects.equals treats two null fields as equal, so items whose tags were never set can
        // still match.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items always get equal hashes.
        return Objects.hash(url, title, description, artist, album, year, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
