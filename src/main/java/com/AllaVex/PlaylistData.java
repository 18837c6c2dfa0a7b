package com.AllaVex;

/**
 * The status of a Shoutcast stream server, as its status page /7.html gives it:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * {@link #empty()} is the one shared "no data" value; callers compare it by reference.
 */
public class PlaylistData
{
    /**
     * One instance serves every empty() call. Because callers compare by reference, a parsed
     * status holding the same values is still not empty().
     */
    private static final PlaylistData EMPTY = new PlaylistData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The streamstatus field of the status line.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    PlaylistData(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static PlaylistData empty()
    {
        return EMPTY;
    }

    /** The current song, never null. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
