/*
 * Closes dialog 3 and clears the owner's pending info task and item. Then it fills the owner's
 * track-info fields from the item's title and description alone, and opens dialog 2.
 */
package com.AllaVex;

final class Audio471000ShowInfoRunnable
  implements Runnable
{
  final Audio471000 owner;
  final AudioItem item;

  Audio471000ShowInfoRunnable( Audio471000 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.trackInfoItem = null;
    // The scroll reset runs here before the fields are set; Audio471000TrackInfoCallback runs it
    // after them.
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    // No track metadata is involved here, so artist, album, year and Shoutcast stay blank.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
