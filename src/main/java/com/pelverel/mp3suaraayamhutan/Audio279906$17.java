/*
 * Callback for a track-info lookup on one AudioItem; it removes dialog 3, ends the lookup, fills
 * the activity's track-info fields from the result and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279906$17 implements TrackInfoListener {
	final Audio279906 this$0;
	final AudioItem item;
	
	Audio279906$17(final Audio279906 audio, final AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio279906.finishTrackInfoLookup(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank, so the item's
		// title and description still appear.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio279906.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio279906.resetTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
