package com.AllaVex;

/**
 * Forwards fetched playlists to the owner; only error codes -3 and -1 record a message there.
 */
final class PlaylistLoadListener implements MetadataTask.PlaylistCallback {

	final Audio470988 owner;
	final AudioItem item;
	
	PlaylistLoadListener(Audio470988 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(PlaylistData playlist) {
		owner.showTrackInfo(item, playlist);
	}

	@Override
	public final void onError(String msg, int code) {
		// Any other error code is dropped without a trace.
		if(code == -3 || code == -1)
			owner.lastBadHtml = msg;
	}

}
