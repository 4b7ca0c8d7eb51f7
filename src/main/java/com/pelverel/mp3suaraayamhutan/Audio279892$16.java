/*
 * Passes fetched Shoutcast details for one audio item to the activity's track info display, and on
 * error codes -3 or -1 keeps the error text in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279892$16 implements HtmlFetchTask.Listener
{
	final Audio279892 activity;
	final AudioItem item;
	
	Audio279892$16(Audio279892 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Other error codes are ignored.
		switch (i)
		{
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		}
	}
}
