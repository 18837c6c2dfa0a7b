package com.AllaVex;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio470952$18
  implements Runnable
{
  final Audio470952 this$0;
  final AudioItem val$ai;
  
  Audio470952$18(Audio470952 paramAudio470952, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio470952;
    this.val$ai = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetBlink();
    this.this$0.enableRefresh();
    this.this$0.infoItemTitle = this.val$ai.title;
    // Lookup fields are blanked so values from an earlier item are not shown.
    this.this$0.infoArtist = "";
    this.this$0.infoTitle = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoComment = "";
    this.this$0.infoItemDescription = this.val$ai.description;
    this.this$0.refreshAdapter();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
