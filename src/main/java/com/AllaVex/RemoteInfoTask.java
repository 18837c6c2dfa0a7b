package com.AllaVex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (non-asset, non-live) audio file from its URL (execute(uri)). An
 * unreachable or unreadable file gives a TrackInfo with every tag empty.
 */
public class RemoteInfoTask extends InfoFetchTask<String>
{
    /**
     * Exactly one of these two is set, depending on the constructor used.
     */
    private final TrackInfoCallback trackInfoCallback;
    private final Callbacks<?, ?, PlaylistData> callbacks;

    public RemoteInfoTask(TrackInfoCallback trackInfoCallback)
    {
        this.trackInfoCallback = trackInfoCallback;
        this.callbacks = null;
    }

    public RemoteInfoTask(Callbacks<?, ?, PlaylistData> callbacks)
    {
        this.trackInfoCallback = null;
        this.callbacks = callbacks;
    }

    @Override
    protected Object doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource throws a RuntimeException for an unreachable or unreadable file, which
        // gives a TrackInfo with every tag empty. Other throwables are not caught.
        try
        {
            // params[0] is the file's URL; the empty map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
            return new TrackInfo();
        }
        finally
        {
            // Released on both the success and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Runs on the UI thread; the result goes to whichever callback the constructor set.
        deliverTags((TrackInfo) result, trackInfoCallback, callbacks);
    }
}
