package com.AllaVex;

/**
 * Anonymous class to handle track info callbacks
 */
final class Audio470969$17 implements TrackInfoCallback
{
	final Audio470969 outer;
	final AudioItem item;

	Audio470969$17(final Audio470969 audio, final AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	/**
	 * Copies the received track info, or empty values if there is none, and shows the track dialog.
	 *
	 * @param info The track info, may be null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Removes dialog 3 before showing dialog 2, whether or not info was received.
		this.outer.removeDialog(3);

		Audio470969.access$4500(this.outer);

		this.outer.itemName = this.item.title;

		if (info != null)
		{
			this.outer.title = info.title;
			this.outer.artist = info.artist;
			this.outer.album = info.album;
		}
		else
		{
			this.outer.title = "";
			this.outer.artist = "";
			this.outer.album = "";
		}
		// The comment is always cleared, as track info supplies no comment.
		this.outer.comment = "";
		this.outer.itemPath = this.item.description;

		Audio470969.access$4300(this.outer);

		// Marked ready only after every field is set, so the dialog never sees partial values.
		this.outer.trackInfoReady = true;
		Audio470969.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
