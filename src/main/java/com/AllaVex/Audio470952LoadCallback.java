package com.AllaVex;

/**
 * Relays playlist metadata results to the owning screen. Only error codes -3 and -1 record a
 * message; other codes are dropped.
 */
final class Audio470952LoadCallback
  implements MetadataTask.PlaylistCallback
{
  final Audio470952 this$0;
  final AudioItem val$ai;
  
  Audio470952LoadCallback(Audio470952 paramAudio470952, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio470952;
    this.val$ai = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(PlaylistData paramPlaylistData)
  {
    this.this$0.showTrackInfo(this.val$ai, paramPlaylistData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these two codes overwrite lastInfoHtml; any other code leaves the previous message in
    // place.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastInfoHtml = paramString;
    }
  }
}
