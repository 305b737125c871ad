package com.Soldeno.DangdutNewPalapa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist
 * (m3u/pls) that is expanded into live streams.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of track, as named by the sections' track_types arrays.
     */
    public enum TrackType
    {
        ASSET, FILE, STREAM, M3U, PLS;

        /**
         * Live streams (and remote playlists of live streams) are never cached and get a stream
         * status lookup instead of file tags.
         */
        public boolean isLiveStream()
        {
            return this == STREAM || this == M3U || this == PLS;
        }

        /**
         * Case-insensitive; null or an unknown word gives FILE.
         */
        public static TrackType fromString(String value)
        {
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType = TrackType.FILE;

    public AudioItem()
    {
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        trackType = TrackType.fromString(in.readString());
    }

    /**
     * A new item with empty texts and no uri; it matches no track.
     */
    public static AudioItem empty()
    {
        AudioItem item = new AudioItem();
        item.title = "";
        item.album = "";
        item.artist = "";
        item.year = "";
        item.description = "";
        item.uri = "";
        return item;
    }

    public static boolean sameItem(AudioItem a, AudioItem b)
    {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrack(b);
    }

    /**
     * Same uri and type; an item without uri matches nothing.
     */
    public boolean isSameTrack(AudioItem other)
    {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
            && trackType == other.trackType;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote audio files may be downloaded into the cache; assets and live streams may not.
     */
    public boolean isCacheable()
    {
        return trackType == TrackType.FILE && isRemoteUri();
    }

    /**
     * Anything reachable over the network may be shared by its URL.
     */
    public boolean hasShareableUri()
    {
        return trackType != TrackType.ASSET && isRemoteUri();
    }

    private boolean isRemoteUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
