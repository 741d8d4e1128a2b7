package com.bravenix.indiaterlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name under the playlist's folder, a local path or
 * an http(s) URL, and is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the screens' *_track_types arrays spell it. */
    public enum TrackType {
        /** A file bundled in the assets under the playlist's folder. */
        ASSET("asset"),
        /** A file on the device. */
        FILE("file"),
        /** An on-demand file on a web server; it can be downloaded. */
        REMOTE("url"),
        /** A live stream, possibly behind a .pls or .m3u. */
        STREAM("stream"),
        /** An RSS feed, expanded into its episodes. */
        PODCAST("podcast");

        private final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** True for entries that stand for several tracks fetched from the web. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Reads a token of the track types arrays, ignoring case. */
        static TrackType parse(String token) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(token.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title, description, uri;
    public String artist, album, year;
    public TrackType trackType;

    AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /** A track that matches no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or they have the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {title, description, uri, artist, album, year,
                trackType == null ? null : trackType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2],
                    s[6] == null ? null : TrackType.valueOf(s[6]));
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
