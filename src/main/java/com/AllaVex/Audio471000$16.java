package com.AllaVex;

/**
 * Callback for a playlist fetch on an AudioItem. It passes the data on to Audio471000.
 */
final class Audio471000$16 implements MetadataTask.PlaylistCallback {
    final com.AllaVex.Audio471000 audio;
    final com.AllaVex.AudioItem audioItem;

    Audio471000$16( com.AllaVex.Audio471000 audio2, com.AllaVex.AudioItem audioItem2 )
	{
		this.audio = audio2;
		this.audioItem = audioItem2;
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
