package com.AllaVex;

final class Audio471000ShowInfoRunnable
  implements Runnable
{
  final Audio471000 audio;
  final AudioItem audioItem;

  Audio471000ShowInfoRunnable( Audio471000 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no fetched metadata. Only the title and description come from the item, and
    // the other fields are blank.
    this.audio.removeDialog(3);
    this.audio.infoTask = null; this.audio.trackInfoItem = null;
    // The scroll reset runs here before the fields are set; Audio471000TrackInfoCallback runs it
    // after them.
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.audioItem.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.audioItem.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
