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
        Audio470973.access$4500(audio);
        audio.infoTitle = item.title;
        // With no track info, the artist, album and year fields are cleared so the previous
        // track's values do not appear.
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.description;
        Audio470973.access$4300(audio);
        // Set before showDialog so dialog 2 is built with the info ready.
        audio.trackInfoReady = true;
        Audio470973.access$4700(audio);
        audio.showDialog(2);
    }

    private final Audio470973 audio;
}
