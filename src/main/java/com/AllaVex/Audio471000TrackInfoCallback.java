package com.AllaVex;

final class Audio471000TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio471000 audio;
  final AudioItem audioItem;

  Audio471000TrackInfoCallback( Audio471000 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  /**
   * When trackInfo is null, artist, album and year are set to empty strings so that fields from
   * the previous track are not shown.
   */
  @Override
  public final void onTrackInfo( TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info is filled in and dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.infoTask = null; this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.audioItem.title;
    if( trackInfo != null )
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.audioItem.description;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
  }
}
