/*
 * Handles a track-info lookup result for one AudioItem by removing dialog 3, filling the
 * activity's trackInfo fields, preparing the dialog and showing dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279911$17 implements TrackInfoCallback {

    Audio279911$17(Audio279911 activity, AudioItem item) {		
		
		audio = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		 
		audio.removeDialog(3);
		audio.createArtInfoDir();
		
		// A null result still shows the dialog, with the item's title and description and empty
		// artist, album and year.
		if ( trackInfo != null ) {
		
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
			
		} else {
		
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		
		audio.showDialog(2);
	}

	final Audio279911 audio;
	final AudioItem item;
	 
}
