/*
 * Opens the track-info dialog for an item using only its own title and description, with artist,
 * year, album and shoutcast left empty. It first clears the owner's pending info request and
 * resets the scroll position to zero.
 */
package com.AllaVex;

final class Audio470952ShowInfoRunnable
  implements Runnable
{
  final Audio470952 owner;
  final AudioItem item;
  
  Audio470952ShowInfoRunnable(Audio470952 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
