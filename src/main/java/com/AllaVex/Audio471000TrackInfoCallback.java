/*
 * Copies fetched track info for an item into the owner's track-info fields, then shows dialog 2.
 * Before that it closes dialog 3 and clears the pending task and item. Title and description come
 * from the item, not from the fetched info.
 */
package com.AllaVex;

final class Audio471000TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio471000 owner;
  final AudioItem item;

  Audio471000TrackInfoCallback( Audio471000 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if( trackInfo != null )
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoScrollY = 0;
    this.owner.showDialog(2);
  }
}
