package com.AllaVex;

/**
 * Anonymous class to handle track info callbacks
 */
final class Audio470969TrackInfoCallback implements TrackInfoCallback
{
	final Audio470969 outer;
	final AudioItem item;

	Audio470969TrackInfoCallback(final Audio470969 audio, final AudioItem audioItem)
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

		this.outer.infoTask = null; this.outer.trackInfoItem = null;

		this.outer.trackInfoTitle = this.item.title;

		if (info != null)
		{
			this.outer.trackInfoYear = info.year;
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
		}
		else
		{
			this.outer.trackInfoYear = "";
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
		}
		// The comment is always cleared, as track info supplies no comment.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;


		// Marked ready only after every field is set, so the dialog never sees partial values.
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
