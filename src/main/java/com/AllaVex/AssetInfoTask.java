/*
 * Runs one MediaMetadataRetriever over a single bundled track in the background and hands its tags
 * to whichever receiver the chosen constructor set; the other receiver stays null. The retriever
 * work, the release and the delivery go through the inherited readTags, release and deliverTags.
 */
package com.AllaVex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor (execute(afd)), which it
 * closes when done. A file the retriever cannot read gives a TrackInfo with every tag empty.
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor>
{
    private final TrackInfoCallback trackInfoCallback;
    private final Callbacks<?, ?, PlaylistData> callbacks;

    public AssetInfoTask(TrackInfoCallback trackInfoCallback)
    {
        this.trackInfoCallback = trackInfoCallback;
        this.callbacks = null;
    }

    public AssetInfoTask(Callbacks<?, ?, PlaylistData> callbacks)
    {
        this.trackInfoCallback = null;
        this.callbacks = callbacks;
    }

    /**
     * Only params[0] is read, so execute must pass at least one descriptor; any more are ignored.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
            return new TrackInfo();
        }
        finally
        {
            release(retriever);
            try
            {
                descriptor.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverTags((TrackInfo) result, trackInfoCallback, callbacks);
    }
}
