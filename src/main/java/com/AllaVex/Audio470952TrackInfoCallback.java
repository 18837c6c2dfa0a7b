/*
 * Receives a track-info lookup result and fills the owner's track-info fields before opening the
 * dialog. The owner's infoTask and pendingItem are cleared first, so another request can start.
 * Title and description always come from the item, the shoutcast field is always blanked, and the
 * scroll position resets to zero.
 */
package com.AllaVex;

final class Audio470952TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio470952 owner;
  final AudioItem item;
  
  Audio470952TrackInfoCallback(Audio470952 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, year and album.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoYear = trackInfo.year;
      this.owner.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoAlbum = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoScrollY = 0;
    this.owner.showDialog(2);
  }
}
