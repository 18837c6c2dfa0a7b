/*
 * Shows track info for an item without fetched metadata: it dismisses dialog 3, resets and
 * refreshes the owner's info views, fills only the title and description and leaves the other
 * fields blank, then marks the info ready and opens dialog 2.
 */
package com.AllaVex;

final class Audio470964ShowInfoRunnable
    implements Runnable
{

    final Audio470964 owner;
    final AudioItem item;

    Audio470964ShowInfoRunnable(Audio470964 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio470964.resetTrackInfoState(owner);
        Audio470964.refreshTrackInfoViews(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio470964.prepareTrackInfoViews(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
