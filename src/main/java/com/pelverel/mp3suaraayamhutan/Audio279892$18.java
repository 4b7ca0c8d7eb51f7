package com.pelverel.mp3suaraayamhutan;

final class Audio279892$18
implements Runnable
{
	final Audio279892 activity;
	final AudioItem item;
	
	Audio279892$18(Audio279892 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as Audio279892$17 with empty artist, album and year. Here
		// pendingItem is cleared before the fields are filled.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
