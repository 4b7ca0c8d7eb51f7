/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279891$19 implements Runnable {
	final Audio279891 activity;
	
	Audio279891$19(Audio279891 arg1) {
		super();
		activity = arg1;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
