package com.AllaVex;

/**
 * Relays playlist metadata results to the owning screen. Only error codes -3 and -1 record the
 * URI; other codes are dropped.
 */
final class Audio470952LoadCallback
  implements MetadataTask.PlaylistCallback
{
  final Audio470952 owner;
  final AudioItem item;
  
  Audio470952LoadCallback(Audio470952 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(PlaylistData playlistData)
  {
    // The result is passed on with the item it was fetched for; this callback does not check it.
    this.owner.showTrackInfo(this.item, playlistData);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only these two codes overwrite lastBadUri; any other code leaves the previous URI in
    // place.
    if ((code == MetadataTask.ERROR_BAD_PAGE) || (code == MetadataTask.ERROR_NO_PAGE)) {
      this.owner.lastBadUri = uri;
    }
  }
}
