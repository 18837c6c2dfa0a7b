package com.AllaVex;

/**
 * Handles track info callbacks
 */
final class Audio470969TrackInfoCallback implements TrackInfoCallback
{
	final Audio470969 owner;
	final AudioItem item;

	Audio470969TrackInfoCallback(final Audio470969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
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
		this.owner.removeDialog(3);

		// Both are cleared as soon as the result arrives, so a later cancel finds no task.
		this.owner.infoTask = null; this.owner.trackInfoItem = null;

		this.owner.trackInfoTitle = this.item.title;

		if (info != null)
		{
			// Tag values are copied as given; a null tag is not turned into an empty string.
			this.owner.trackInfoYear = info.year;
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
		}
		else
		{
			this.owner.trackInfoYear = "";
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
		}
		// The comment is always cleared, as track info supplies no comment.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;


		// Marked ready only after every field is set, so the dialog never sees partial values.
		this.owner.showingTrackInfo = true;
		// Reset after showingTrackInfo is set but before showDialog(2), so the dialog opens at the
		// top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
