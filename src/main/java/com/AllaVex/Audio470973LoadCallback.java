package com.AllaVex;

final class Audio470973LoadCallback implements MetadataTask.PlaylistCallback
{
    private final Audio470973 owner;
    private final AudioItem item;

    Audio470973LoadCallback(Audio470973 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistData playlistdata)
    {
        // Hands the playlist data and the item it belongs to back to the activity.
        owner.onTrackInfoReady(item, playlistdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only status codes -3 and -1 store the message; all other codes are ignored.
        case -3: 
        case -1: 
            owner.lastBad7Html = s;
            break;
        }
    }
}
