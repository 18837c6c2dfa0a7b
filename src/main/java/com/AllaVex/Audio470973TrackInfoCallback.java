/*
 * Takes the tags fetched for one item into the owner's track-info fields and opens dialog 2.
 * Clearing infoTask and trackInfoItem first marks the fetch as over.
 */
package com.AllaVex;

final class Audio470973TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem item;

    Audio470973TrackInfoCallback(final Audio470973 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // The scroll position is zeroed just before showDialog(2).
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    private final Audio470973 owner;
}
