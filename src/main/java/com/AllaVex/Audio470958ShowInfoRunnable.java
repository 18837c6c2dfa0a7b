/*
 * Closes dialog 3 and opens dialog 2 for an item without tags, showing only its title and
 * description.
 */
package com.AllaVex;

final class Audio470958ShowInfoRunnable
  implements Runnable
{
  final Audio470958 owner;
  final AudioItem item;
  
  Audio470958ShowInfoRunnable(Audio470958 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetBlinker();
    owner.startRefreshSpinner();
    owner.trackInfoTitle = item.title;
    // The tag fields are blanked so values from an earlier track do not carry over.
    owner.trackInfoArtist = "";
    owner.trackInfoYear = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshPlaylistView();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
