package com.AllaVex;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio470952ShowInfoRunnable
  implements Runnable
{
  final Audio470952 this$0;
  final AudioItem val$ai;
  
  Audio470952ShowInfoRunnable(Audio470952 paramAudio470952, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio470952;
    this.val$ai = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.val$ai.title;
    // Lookup fields are blanked so values from an earlier item are not shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ai.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
