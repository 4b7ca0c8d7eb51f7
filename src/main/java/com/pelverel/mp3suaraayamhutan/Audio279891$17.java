/*
 * Fills the activity's track info fields from a track info result for one audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279891$17 implements TrackInfoCallback {
	final Audio279891 activity;
	final AudioItem audioItem;
	
	Audio279891$17(Audio279891 arg1, AudioItem arg2) {
		super();
		activity = arg1;
		audioItem = arg2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio279891.access$5300(activity);
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio279891.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio279891.access$5500(activity);
		activity.showDialog(2);
	}
}
