/*
 * Fills the Audio279889 track-info fields for one item from a fetched TrackInfo, then shows dialog
 * 2 after removing dialog 3. Title and description always come from the item, and a null TrackInfo
 * blanks artist, album and year.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279889$17 implements TrackInfoListener {

	final Audio279889 audio;
	final AudioItem item;

	Audio279889$17(Audio279889 audio,
			AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo o) {
		audio.removeDialog(3);
		Audio279889.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (o != null) {
			audio.trackInfoArtist = o.artist;
			audio.trackInfoAlbum = o.album;
			audio.trackInfoYear = o.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio279889.access$5100(audio);
		
		audio.showingTrackInfo = true;
		Audio279889.access$5500(audio);
		audio.showDialog(2);
	}
}
