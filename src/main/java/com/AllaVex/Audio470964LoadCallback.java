package com.AllaVex;

final class Audio470964LoadCallback
    implements MetadataTask.PlaylistCallback
{

    final Audio470964 owner;
    final AudioItem item;

    Audio470964LoadCallback(Audio470964 audio470964, AudioItem audioitem)
    {
        owner = audio470964;
        item = audioitem;
    }

    @Override
    public final void onLoaded(PlaylistData playlistdata)
    {
        owner.onTrackInfoLoaded(item, playlistdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two codes store the message; other status codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.errorMessage = s;
        }
    }
}
