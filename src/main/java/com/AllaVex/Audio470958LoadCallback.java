package com.AllaVex;

/**
 * Relays playlist metadata results to the owning screen. Only error codes -3 and -1 record a
 * message; other codes are dropped.
 */
final class Audio470958LoadCallback
  implements MetadataTask.PlaylistCallback
{
  final Audio470958 owner;
  final AudioItem item;
  
  Audio470958LoadCallback(Audio470958 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(PlaylistData data)
  {
    owner.showTrackInfo(item, data);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only these two codes overwrite lastLoadedHtml; any other code leaves the previous message in
    // place.
    if ((code == -3) || (code == -1)) {
      owner.lastLoadedHtml = message;
    }
  }
}
