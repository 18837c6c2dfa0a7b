/*
 * Relays a metadata task's results to the owning Audio470964: a successful load is passed on
 * together with the item the callback was created for, and a failure only records the URI.
 */
package com.AllaVex;

final class Audio470964LoadCallback
    implements MetadataTask.PlaylistCallback
{

    final Audio470964 owner;
    final AudioItem item;

    Audio470964LoadCallback(Audio470964 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistData data)
    {
        owner.onTrackInfoLoaded(item, data);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these two codes store the URI; other status codes are ignored.
        if (code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_NO_PAGE)
        {
            owner.lastBadUri = uri;
        }
    }
}
