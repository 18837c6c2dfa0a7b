/*
 * Moves a fetched TrackInfo for one item into the owner's track-info fields and opens dialog 2.
 * Title and description always come from the item, not the tags, and the shoutcast field is always
 * cleared.
 */
package com.AllaVex;

final class Audio470958TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio470958 owner;
  final AudioItem item;
  
  Audio470958TrackInfoCallback(Audio470958 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.resetBlinker();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, year and album.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoYear = info.year;
      owner.trackInfoAlbum = info.album;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoYear = "";
      owner.trackInfoAlbum = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshPlaylistView();
    owner.showingTrackInfo = true;
    // Unlike the show-info runnable, the spinner starts only after the fields are filled.
    owner.startRefreshSpinner();
    owner.showDialog(2);
  }
}
