package com.mivorio.dev763908.app1073451;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a Playlist. */
public class AudioItem implements Parcelable {
    /** The kind of a track; the track arrays name it in lower case (asset, file, stream, m3u). */
    public enum TrackType {
        /** A file under the assets folder. */
        ASSET,
        /** A remote file (URL) that the audio cache may download. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A remote playlist that the PlaylistManager expands into FILE tracks. */
        M3U;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type named by a track array entry; blank or unknown: FILE for a URL, else ASSET. */
        public static TrackType parse(String type, String uri) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return t;
                }
            }
            return uri != null && uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title, uri, description, artist, album, year;
    public TrackType source;

    public AudioItem(String title, String uri, String description, TrackType source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
        artist = album = year = "";
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return source == TrackType.FILE;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track (same uri); never true for empty(). */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {title, uri, description, artist, album, year, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
