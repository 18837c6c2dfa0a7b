package com.AllaVex;

/**
 * Shows the track dialog for an item without track info.
 */
final class Audio470969ShowInfoRunnable implements Runnable
{
	final Audio470969 owner;
	final AudioItem item;

	Audio470969ShowInfoRunnable(final Audio470969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the track info callback with no info, but the scroll reset runs before the
		// fields are filled.
		this.owner.removeDialog(3);
		// trackInfoItem plays the part of pendingItem on the other screens; clearing it ends the
		// fetch.
		this.owner.infoTask = null; this.owner.trackInfoItem = null;
		this.owner.trackInfoScrollY = 0;

		this.owner.trackInfoTitle = this.item.title;

		this.owner.trackInfoYear = "";
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoShoutcast = "";
		// Only the title and the description come from the item; every other field stays blank.
		this.owner.trackInfoDescription = this.item.description;


		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
