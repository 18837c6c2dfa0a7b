package com.AllaVex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. The result reaches the listener on the UI thread
 * (onPostExecute); a cancelled task delivers nothing.
 */
public abstract class InfoFetchTask<Params> extends AsyncTask<Params, Integer, Object>
{
    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // A failed release is only printed; callers never see the exception.
            retriever.release();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so the length checks in deliverTags never meet null.
        return value != null ? value : "";
    }

    /**
     * Hands the tags to the listener the task was made with. A PlaylistData listener gets them
     * as the song title "artist – title (album)" with the stream counts at 0 (the screens show
     * them as an offline stream), or PlaylistData.empty() when the file has none of these tags.
     */
    static void deliverTags(TrackInfo info, TrackInfoCallback trackInfoCallback,
            Callbacks<?, ?, PlaylistData> callbacks)
    {
        // A TrackInfoCallback takes precedence; callbacks is then unused and may be null.
        if(trackInfoCallback != null)
        {
            trackInfoCallback.onTrackInfo(info);
            return;
        }
        // For artist "A", title "T", album "L" this gives "A – T (L)"; with no artist "T (L)";
        // with only an album "L".
        String song = info.artist;
        if(info.title.length() > 0)
        {
            song = song.length() > 0 ? song + " \u2013 " + info.title : info.title;
        }
        if(info.album.length() > 0)
        {
            song = song.length() > 0 ? song + " (" + info.album + ")" : info.album;
        }
        // All six counts are 0; only the song text comes from the tags.
        callbacks.onInfoFetched(song.length() > 0
                ? new PlaylistData(0, 0, 0, 0, 0, 0, song)
                : PlaylistData.empty());
    }
}
