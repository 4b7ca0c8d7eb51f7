/*
 * Runnable that shows dialog 2 for one captured AudioItem, using only its title and description
 * and blanking the other track fields.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279895$18 implements Runnable {
    final Audio279895 outer;
	final AudioItem item;

	Audio279895$18(Audio279895 activity, AudioItem value) {
        this.outer = activity;
		this.item = value;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopProgressBlink();
		this.outer.hideTrackInfoProgress();
		// These assignments match the null-info path of Audio279895$17, so both give the same
		// dialog.
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfoDisplay();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
