/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and shoutcast set to empty strings, then shows a dialog.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279894$18 implements Runnable {
	final Audio279894 activity;
	final AudioItem audioItem;
	Audio279894$18(Audio279894 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio279894.resetTrackInfo(activity);
		// Unlike the TrackInfo listener, the change notice here runs before the fields are filled
		// and before showingTrackInfo is set.
		Audio279894.notifyTrackInfoChanged(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio279894.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
