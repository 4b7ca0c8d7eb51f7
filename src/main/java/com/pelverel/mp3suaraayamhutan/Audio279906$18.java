/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * blanking the other fields; unlike the listener path, it resets the dialog before the fields are
 * filled.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279906$18 implements Runnable {
	final Audio279906 this$0;
	final AudioItem item;
	
	Audio279906$18(final Audio279906 audio, final AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio279906.finishTrackInfoLookup(this$0);
		Audio279906.resetTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio279906.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
