package com.AllaVex;

final class Audio471000$18
  implements Runnable
{
  final com.AllaVex.Audio471000 audio;
  final com.AllaVex.AudioItem audioItem;

  Audio471000$18( com.AllaVex.Audio471000 audio2, com.AllaVex.AudioItem audioItem2)
  {
    this.audio = audio2;
    this.audioItem = audioItem2;
  }

  @Override
  public final void run()
  {
    // Fallback with no fetched metadata. Only the title and description come from the item, and
    // the other fields are blank.
    this.audio.removeDialog(3);
    this.audio.infoTask = null; this.audio.trackInfoItem = null;
    // The scroll reset runs here before the fields are filled in, while in Audio471000$17 it runs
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
