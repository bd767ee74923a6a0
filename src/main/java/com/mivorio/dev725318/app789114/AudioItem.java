package com.mivorio.dev725318.app789114;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from (uri), what it is called and what kind of track
 * it is. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the playlists' track-type arrays name, written there in lower case: a
     * bundled asset, a remote file, a live stream and a podcast feed, which expands into files.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Reads a name as written in a track-type array; an unknown name throws.
         */
        public static TrackType of(String name) {
            // Trimmed and upper-cased in Locale.US, so " Podcast " gives PODCAST, and a Turkish
            // default locale cannot turn "file" into a name with a dotted capital I. A null name
            // throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * The null uri makes isSameAs false for every pair, this item with itself included.
     */
    private static final AudioItem NONE = new AudioItem(null, "", "", null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A non-null item that matches no other item, not even itself.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a remote item that can be fetched into the cache; an item with no track type is
     * never downloadable.
     */
    public boolean isDownloadable() {
        return trackType != null && isRemote();
    }

    /**
     * The same track: the same uri and title. An item without a uri matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        // Titles are compared null-safely. Two null titles are equal.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public String toString() {
        // With an empty title and a null uri, this gives "null".
        return title != null && title.length() > 0 ? title : String.valueOf(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The fields are written in the exact order createFromParcel reads them. A null type is
        // written as a null string.
        out.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // their written order.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            final String type = in.readString();
            // Only enum names are written, so valueOf gets a known name.
            item.trackType = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
