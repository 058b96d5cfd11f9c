package com.solnelio.ayatquraniya;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. For an asset item the uri is the file name inside the APK's assets
 * (under the playlist's folder); remote and live items are played by URL.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, Kind.ASSET);

    public String uri, title, artist, album, year, description;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /** An item with no uri, which is the same track as no other item. */
    static AudioItem none() {
        return NONE;
    }

    /** Maps a value of the Audio366859_track_types array ("asset", "remote", "live"). */
    static Kind kindOf(String trackType) {
        return Kind.valueOf(trackType.toUpperCase(Locale.US));
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    boolean isRemote() {
        return kind == Kind.REMOTE || kind == Kind.LIVE;
    }

    /** Only remote files are downloaded into the audio cache; live streams are not. */
    boolean isCacheable() {
        return kind == Kind.REMOTE;
    }

    /** Trims the uri and drops a trailing slash, so "http://h/a/ " and "http://h/a" compare equal. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equalsSafe(uri, other.uri) && ObjectUtils.equalsSafe(title, other.title) &&
                ObjectUtils.equalsSafe(artist, other.artist) && ObjectUtils.equalsSafe(album, other.album) &&
                ObjectUtils.equalsSafe(year, other.year) &&
                ObjectUtils.equalsSafe(description, other.description) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, artist, album, year, description, kind});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(kind != null ? kind.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String kind = in.readString();
            AudioItem item = new AudioItem(uri, title, description, kind != null ? Kind.valueOf(kind) : null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }

    };
}
