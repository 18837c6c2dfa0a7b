package com.AllaVex;

final class Audio470973$17 implements TrackInfoCallback
{
    final AudioItem item;

    Audio470973$17(final Audio470973 pAudio, final AudioItem pItem)
    {
        audio = pAudio;
        item = pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before dialog 2 is shown with the collected track details.
        audio.removeDialog(3);
        audio.infoTask = null; audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the artist, album and year fields are cleared so the previous
        // track's values do not appear.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Set before showDialog so dialog 2 is built with the info ready.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    private final Audio470973 audio;
}
