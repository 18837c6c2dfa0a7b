package com.AllaVex;

/**
 * Shows the track dialog for an item without track info.
 */
final class Audio470969$18 implements Runnable
{
	final Audio470969 outer;
	final AudioItem item;

	Audio470969$18(final Audio470969 audio, final AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same steps as the track info callback with no info, but the scroll reset runs before the
		// fields are filled.
		this.outer.removeDialog(3);
		this.outer.infoTask = null; this.outer.trackInfoItem = null;
		this.outer.trackInfoScrollY = 0;

		this.outer.trackInfoTitle = this.item.title;

		this.outer.trackInfoYear = "";
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;


		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
