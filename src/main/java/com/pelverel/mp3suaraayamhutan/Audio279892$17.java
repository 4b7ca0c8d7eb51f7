/*
 * Fills the activity's track info fields for one item from the fetched TrackInfo, using the item's
 * own title and description, then clears the metadata task and pending item and swaps dialog 3 for
 * dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279892$17
implements TrackInfoListener
{
	final Audio279892 activity;
	final AudioItem item;
	
	Audio279892$17(Audio279892 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
