/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast of length 1, which is
 * Toast.LENGTH_LONG.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279888$19 implements Runnable
{
	final Audio279888 owner;

	Audio279888$19(Audio279888 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
