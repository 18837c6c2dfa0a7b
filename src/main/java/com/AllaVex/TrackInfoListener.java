package com.AllaVex;

/**
 * Fills the owner's track info fields from the result and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoListener implements TrackInfoCallback {

	final Audio470988 owner;
	final AudioItem item;
	
	TrackInfoListener(Audio470988 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) 
	{								 		
		owner.removeDialog(3);
		owner.infoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;

		// A null result shows the item's title and description with blank artist, album and year.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year; 
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;

		owner.trackInfoScrollY = 0;

		// Show the track info dialog
		owner.showDialog(2);
	}

}
