/*
 * Runnable that removes dialog 3 and shows a long toast; it must run on the UI thread, because
 * dialog and Toast calls require it.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class TrackInfoErrorTask extends Object implements Runnable {
	final Audio279893 audio;
	TrackInfoErrorTask(Audio279893 activity) {
		audio = activity;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
