/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and the shoutcast field empty.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279891$18 implements Runnable {
	final Audio279891 activity;
	final AudioItem audioItem;
	
	Audio279891$18(Audio279891 arg1, AudioItem arg2) {
		super();
		activity = arg1;
		audioItem = arg2;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio279891.access$5300(activity);
		// Unlike the track info callback, this calls access$5500 before the fields are filled
		// rather than after.
		Audio279891.access$5500(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio279891.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
