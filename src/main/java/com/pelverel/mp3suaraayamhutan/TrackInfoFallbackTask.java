/*
 * Runnable that opens dialog 2 with only the item's own title and description. It first clears the
 * artist, album, year and Shoutcast fields, the URL and any pending loaded callbacks, so no
 * earlier result shows.
 */
package com.pelverel.mp3suaraayamhutan;

final class TrackInfoFallbackTask extends Object implements Runnable {
    final Audio279893 audio;

    final AudioItem item;

    TrackInfoFallbackTask(
        Audio279893 activity,
        AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }  

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearToastText();
		audio.clearTrackInfoUrl();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.removeTrackInfoLoadedCallbacks();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
