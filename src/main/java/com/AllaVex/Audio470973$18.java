package com.AllaVex;

final class Audio470973$18 implements Runnable
{
    private final AudioItem item;


    Audio470973$18(final Audio470973 pAudio, final AudioItem pItem)
    {
        audio = pAudio;
        item = pItem;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3, then shows dialog 2 with only the item's title and path, all other
        // fields blank.
        audio.removeDialog(3);
        audio.infoTask = null; audio.trackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio470973 audio;
}
