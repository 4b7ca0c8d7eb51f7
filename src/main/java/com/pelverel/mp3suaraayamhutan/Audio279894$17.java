/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo result, then
 * refreshes the views, sets the showing flag, notifies and shows a dialog; title and description
 * always come from the item itself.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279894$17 implements TrackInfoListener {
	final Audio279894 activity;
	final AudioItem audioItem;
	Audio279894$17(Audio279894 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio279894.resetTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;

		if(info != null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio279894.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		Audio279894.notifyTrackInfoChanged(activity);
		activity.showDialog(2);
	}
}
