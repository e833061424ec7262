/*
 * Holds one playlist entry and passes it between components as a Parcelable. Identity, in
 * isSameItem and areSame, rests only on type, uri and title, so items that differ in artist or
 * description still count as the same entry. The type decides how the player opens the entry: an
 * asset from the bundled files, anything else from the network or the offline cache.
 */
package com.zalrerel.assala;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One entry of a playlist: a track's texts, where it is and what kind of entry it is. */
public class AudioItem implements Parcelable {

    /** The kinds of entry the code tells apart, named in the screens' _types arrays. */
    public enum TrackType {
        /**
         * Each kind carries the word the _types arrays use; LIVE_STREAM uses "live", not its enum
         * name.
         */
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), FEED("feed");

        /** The word that stands for this kind in the _types arrays. */
        final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The kind a _types array word stands for; an unknown word is an asset file. */
        static TrackType fromWord(String word) {
            // Example: "feed" gives FEED, while "Feed" or null fall through to ASSET, since the
            // comparison is case-sensitive and calls equals on the constant's word.
            for (TrackType type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** Asset file name (within the playlist's folder) or http(s) url. */
    public String uri;
    public TrackType type;

    public AudioItem(String title, String artist, String album, String year, String description,
                     String uri, TrackType type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that matches no entry of any list. */
    public static AudioItem empty() {
        // Empty strings rather than nulls, so callers can read the text fields directly.
        return new AudioItem("", "", "", "", "", "", TrackType.ASSET);
    }

    /** Whether a and b are the same entry; two nulls are. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, x) is true only when x is null; a non-null a goes to isSameItem,
        // which returns false for a null b.
        return a == null ? b == null : a.isSameItem(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded for offline use. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the uri is a web address that can be shared (anything but a bundled asset). */
    public boolean hasShareableUrl() {
        return type != TrackType.ASSET && uri != null && !uri.isEmpty();
    }

    /** Same kind, uri and title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // The type is written by its enum name, which createFromParcel reads back with valueOf;
        // the field order here must match the constructor order there.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
