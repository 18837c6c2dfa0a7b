package com.AllaVex;

/**
 * The tags of an audio file, as AssetInfoTask and RemoteInfoTask read them. A missing tag is an
 * empty string, never null.
 */
public class TrackInfo
{
    /**
     * Tags start empty, so an untagged file leaves every has* false. The fields are public, and
     * assigning null to one makes its has* method throw.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    public boolean hasTitle()
    {
        return title.length() > 0;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean hasArtist()
    {
        return artist.length() > 0;
    }

    public String getArtist()
    {
        return artist;
    }

    public boolean hasAlbum()
    {
        return album.length() > 0;
    }

    public String getAlbum()
    {
        return album;
    }

    public boolean hasYear()
    {
        return year.length() > 0;
    }

    public String getYear()
    {
        return year;
    }
}
