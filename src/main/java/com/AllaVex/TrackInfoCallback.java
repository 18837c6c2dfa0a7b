package com.AllaVex;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask, on the UI thread.
 */
public interface TrackInfoCallback
{
    /**
     * Missing tags arrive as empty strings; test them with the has* methods.
     */
    void onTrackInfo(TrackInfo info);
}
