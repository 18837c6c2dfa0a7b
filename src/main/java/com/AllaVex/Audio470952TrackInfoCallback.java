package com.AllaVex;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2.
 */
final class Audio470952TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio470952 this$0;
  final AudioItem val$ai;
  
  Audio470952TrackInfoCallback(Audio470952 paramAudio470952, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio470952;
    this.val$ai = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$ai.title;
    // A null result still opens the dialog, with empty artist, year and album.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoYear = paramTrackInfo.year;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoAlbum = "";
    }
    // The comment field is always cleared because TrackInfo supplies no comment.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ai.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
  }
}
