/*
 * Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info
 * could not be fetched.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279892$19
implements Runnable
{
	final Audio279892 activity;
	
	Audio279892$19(Audio279892 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
