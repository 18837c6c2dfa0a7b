package com.AllaVex;

final class Audio470973$16 implements MetadataTask.PlaylistCallback
{
    private final Audio470973 audio;
    private final AudioItem item;

    Audio470973$16(Audio470973 audio470973, AudioItem audioitem)
    {
        audio = audio470973;
        item = audioitem;
    }

    @Override
    public final void onLoaded(PlaylistData playlistdata)
    {
        // Hands the playlist data and the item it belongs to back to the activity.
        audio.onTrackInfoReady(item, playlistdata);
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
            audio.lastBad7Html = s;
            break;
        }
    }
}
