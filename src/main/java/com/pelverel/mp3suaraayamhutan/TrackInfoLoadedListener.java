/*
 * Fills the activity's track-info fields from a loaded TrackInfo plus the item's title and
 * description, removes dialog 3, cancels the remaining loaded callbacks and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class TrackInfoLoadedListener extends Object implements TrackInfoListener {
	final Audio279893 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio279893 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearToastText();
		audio.trackInfoTitle = item.title;
		// A null result sets empty strings rather than nulls, the same blanks that the fallback
		// task writes.
		if (trackInfo != null) {           
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.removeTrackInfoLoadedCallbacks();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoUrl();
		audio.showDialog(2);
	}    
}
