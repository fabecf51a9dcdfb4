package com.mivorio.dev844351.app1016744;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. How the uri is opened depends on the type: an asset path under
 * Playlist.folder, or a URL (remote file, live stream, podcast feed).
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, written in the resource arrays (*_track_types) as their lower-case keys.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        // A podcast RSS feed; PlaylistExpander replaces it with the feed's episodes.
        FEED("feed");

        public final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a type key as written in the resource arrays (case and surrounding blanks are
         * ignored). Unknown or missing keys count as ASSET, the type of the bundled tracks.
         */
        public static Type fromKey(String key) {
            if (key != null) {
                String k = key.trim();
                for (Type type : values()) {
                    if (type.key.equalsIgnoreCase(k)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * An item that stands for "no track": it has no uri, so it is the same track as nothing.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; assets are already on the device, and a
     * live stream or a feed has no end to download.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * True when the uri is a web address someone else can open, so it may go into share text.
     */
    public boolean isUriShareable() {
        return type == Type.REMOTE || type == Type.STREAM || type == Type.FEED;
    }

    /**
     * Tracks are the same when their uris are equal; an item without a uri matches nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(duration);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
