package com.AllaVex;

/**
 * Callback for a playlist fetch on an AudioItem. It passes the data on to Audio471000.
 */
final class Audio471000LoadCallback implements MetadataTask.PlaylistCallback {
    final Audio471000 audio;
    final AudioItem audioItem;

    Audio471000LoadCallback( Audio471000 audio, AudioItem audioItem )
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded( PlaylistData playlistData )
	{
		this.audio.loadTrackInfo( this.audioItem, playlistData );
	}

	/**
	 * Only codes -3 and -1 keep the page text. All other errors are ignored and leave lastBadHtml
	 * unchanged.
	 */
	@Override
	public final void onError( String html, int errorCode )
	{
		// For these error codes, remember the page contents
		if( errorCode == -3 ||
			errorCode == -1 )
		{
			audio.lastBadHtml = html;
		}
	}
}
