/*
 * Handles track info for one captured AudioItem by closing dialog 3, filling the activity's track
 * fields and showing dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279895$17 implements TrackInfoListener{
    final Audio279895 outer;
	final AudioItem item;

	Audio279895$17(Audio279895 activity, AudioItem value) {
        this.outer = activity;
		this.item = value;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.stopProgressBlink();
		this.outer.trackTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		} 
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		// All fields are assigned first so the display refresh picks up the new values.
		this.outer.updateTrackInfoDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.hideTrackInfoProgress();
		this.outer.showDialog(2);
	}
}
