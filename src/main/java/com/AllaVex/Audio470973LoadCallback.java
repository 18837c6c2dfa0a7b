/*
 * Passes the result of loading one audio item's metadata back to its owner: a successful load
 * hands over the item with its playlist data, and two error codes record the failing URI on the
 * owner.
 */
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
    public final void onLoaded(PlaylistData playlistData)
    {
        owner.onTrackInfoReady(item, playlistData);
    }

    @Override
    public final void onError(String uri, int code)
    {
        switch (code)
        {
        default:
            return;

        // Only status codes -3 and -1 store the URI; all other codes are ignored.
        case MetadataTask.ERROR_BAD_PAGE:
        case MetadataTask.ERROR_NO_PAGE:
            // Each such error overwrites the previous value, so the owner keeps only the latest
            // bad URI.
            owner.lastBadUri = uri;
            break;
        }
    }
}
