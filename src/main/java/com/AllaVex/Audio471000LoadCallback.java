package com.AllaVex;

/**
 * Callback for a playlist fetch on an AudioItem. It passes the data on to Audio471000.
 */
final class Audio471000LoadCallback implements MetadataTask.PlaylistCallback {
    final Audio471000 owner;
    final AudioItem item;

    Audio471000LoadCallback( Audio471000 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded( PlaylistData playlistData )
	{
		// The data goes on with the same item, so the info lookup stays tied to the track it was
		// started for.
		this.owner.loadTrackInfo( this.item, playlistData );
	}

	/**
	 * Only codes -3 and -1 keep the stream's URI. All other errors are ignored and leave lastBadUri
	 * unchanged.
	 */
	@Override
	public final void onError( String uri, int errorCode )
	{
		// For these error codes, remember the URI
		if( errorCode == MetadataTask.ERROR_BAD_PAGE ||
			errorCode == MetadataTask.ERROR_NO_PAGE )
		{
			// Each matching error overwrites the URI, so only the latest one is kept.
			owner.lastBadUri = uri;
		}
	}
}
