package com.AllaVex;

/**
 * Forwards fetched playlists to the owner; only the codes ERROR_BAD_PAGE and ERROR_NO_PAGE record the URI there.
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
	public final void onLoaded(PlaylistData data) {
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String uri, int code) {
		// Any other error code is dropped without a trace.
		if(code == MetadataTask.ERROR_BAD_PAGE || code == MetadataTask.ERROR_NO_PAGE)
			owner.lastBadUri = uri;
	}

}
