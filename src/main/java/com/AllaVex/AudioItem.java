package com.AllaVex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or (before expansion) a
 * podcast feed.
 */
public class AudioItem implements Parcelable
{
    /** The kind of a track, parsed from a screen's track-types array entry. */
    public enum TrackType
    {
        /** A file bundled under assets/&lt;playlist folder&gt;/; uri is the file name. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An RSS feed; the playlist manager replaces it with the feed's items. */
        PODCAST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * This is a shared instance: a change to its public fields shows for every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.FILE;
    }

    public boolean isWebLink()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same uri. */
    public boolean matches(AudioItem other)
    {
        // Items with null uris never match; the uri compare is exact.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
        {
            // Two nulls count as the same track; a single null does not.
            return a == b;
        }
        return a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order must match createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must not be null here, since name() is called on it.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // type is passed as null and set after the strings, so the read order stays the same
            // as the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a type name this enum does not have.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
