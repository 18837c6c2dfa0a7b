package com.AllaVex;

/**
 * Shows the track info dialog with only title and description, clearing any details from a
 * previous track.
 */
final class ResetTrackInfoRunnable implements Runnable {

	final Audio470988 owner;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audio470988 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		// Close dialog 3 before showing the track info dialog
		owner.removeDialog(3);
		owner.infoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoScrollY = 0;

		// Fill in blank values to the trackinfo layout
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;

		owner.showDialog(2);		
	}

}
