package com.AllaVex;

// Callback passing the playlist data for an item on to the activity
final class Audio470969LoadCallback implements MetadataTask.PlaylistCallback
{
	/**
	 * Both fields are fixed at construction, so one callback serves one item only.
	 */
	final Audio470969 owner;
	final AudioItem item;

	Audio470969LoadCallback(final Audio470969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistData data)
	{
		// Passes the item and data to the activity to handle the result.
		this.owner.showTrackInfo(this.item, data);
	}

	/**
	 * Remembers the URL when the error code is -3 or -1.
	 *
	 * @param errorCode the error code that was triggered
	 */
	@Override
	public final void onError(final String url, final int errorCode)
	{
		// For other error codes the callback does nothing and no URL is stored.
		if ((errorCode == MetadataTask.ERROR_BAD_PAGE || errorCode == MetadataTask.ERROR_NO_PAGE))
		{
			// Each store overwrites the earlier URI, so only the latest failing page is kept.
			this.owner.lastBadUri = url;
		}
	}
}
