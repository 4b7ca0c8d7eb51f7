/*
 * Removes the activity's dialog with id 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279894$19 implements Runnable {
	final Audio279894 activity;
	Audio279894$19(Audio279894 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
