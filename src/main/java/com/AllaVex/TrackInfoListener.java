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
	public final void onTrackInfo(TrackInfo ti) 
	{								 		
		owner.removeDialog(3);
		owner.releaseTrackInfoTask();
		owner.trackTitle = item.title;

		// A null result shows the item's title and description with blank artist, album and genre.
		if(ti != null)
		{
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackGenre = ti.genre; 
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackComment = ""; 
		owner.trackDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showTrackInfo = true;

		owner.prepareTrackInfoDialog();

		// Show the track info dialog
		owner.showDialog(2);
	}

}
