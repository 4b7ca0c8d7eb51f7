/*
 * Shows track info for one AudioItem without a lookup result: removes dialog 3, takes title and
 * description from the item, blanks the other fields and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279911$18 implements Runnable {

    Audio279911$18(Audio279911 activity, AudioItem item) {		
		
		audio = activity;
        this.item = item;
	}

	@Override
	public final void run() {
		 
		audio.removeDialog(3);
		audio.createArtInfoDir();
		// Here the dialog is prepared before the fields are filled, unlike the lookup-result
		// callback.
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";	
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}

	final Audio279911 audio;
	final AudioItem item;
	 
}
