/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279889$19 implements Runnable {
	final Audio279889 audio;

	Audio279889$19(Audio279889 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
