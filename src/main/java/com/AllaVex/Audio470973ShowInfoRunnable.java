/*
 * Opens dialog 2 for an item whose tags were not read: closes dialog 3, clears the owner's running
 * task and pending item, and fills the fields from the item's title and description, with every
 * tag field blank.
 */
package com.AllaVex;

final class Audio470973ShowInfoRunnable implements Runnable
{
    private final AudioItem item;


    Audio470973ShowInfoRunnable(final Audio470973 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null; owner.trackInfoItem = null;
        // The scroll position is zeroed before the fields, the reverse of the track-info callback.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio470973 owner;
}
