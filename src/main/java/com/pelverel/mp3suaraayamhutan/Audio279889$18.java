/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blanked, after removing dialog 3.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279889$18 implements Runnable {
	final Audio279889 audio;
	final AudioItem item;

	Audio279889$18(Audio279889 audio,
			AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio279889.access$5300(audio);
		// Here access$5500 runs before the fields are filled and before showingTrackInfo is set,
		// unlike the TrackInfo path.
		Audio279889.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio279889.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
