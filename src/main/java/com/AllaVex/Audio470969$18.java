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
		// Same steps as the track info callback with no info, but access$4700 runs before the
		// fields are filled.
		this.outer.removeDialog(3);
		Audio470969.access$4500(this.outer);
		Audio470969.access$4700(this.outer);

		this.outer.itemName = this.item.title;

		this.outer.title = "";
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.comment = "";
		this.outer.itemPath = this.item.description;

		Audio470969.access$4300(this.outer);

		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
