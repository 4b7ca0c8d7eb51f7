package com.pelverel.mp3suaraayamhutan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is called, and its track type.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track, spelled in lower case in the *_track_types arrays and the playlist file.
     * A "playlist" entry is no track: Playlist.PlaylistExpander resolves it into tracks.
     */
    public enum TrackType {
        /** a file in assets/<playlist folder>/ */
        ASSET,
        /** a local file path */
        FILE,
        /** an http(s) audio file */
        REMOTE,
        /** a live SHOUTcast stream */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }

        String toName() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /** Neither the resource arrays nor an M3U list give these; they stay empty strings. */
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, TrackType type, String artist,
            String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A placeholder that is never null, for "no current item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that may be cached for offline use. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The uri is a web address worth sharing. */
    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** The same track: the same uri of the same type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
