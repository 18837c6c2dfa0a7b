/*
 * Receives fetched track info for one item and fills the owner's fields: title and description
 * come from the item, and artist, album and genre come from the result, or are blank when it is
 * null. infoShoutcast is cleared, and the views are prepared, flagged ready and refreshed before
 * dialog 2 opens.
 */
package com.AllaVex;

final class Audio470964TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio470964 owner;
    final AudioItem item;

    Audio470964TrackInfoCallback(Audio470964 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio470964.resetTrackInfoState(owner);
        owner.infoTitle = item.title;
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio470964.prepareTrackInfoViews(owner);
        owner.infoReady = true;
        Audio470964.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
