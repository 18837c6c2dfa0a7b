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
        Audio470973.access$4500(audio);
        Audio470973.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.description;
        Audio470973.access$4300(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    private final Audio470973 audio;
}
