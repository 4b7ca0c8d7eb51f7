/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched, with
 * duration 1 (Toast.LENGTH_LONG).
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279906$19 implements Runnable {
	final Audio279906 this$0;

	Audio279906$19(final Audio279906 audio) {
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
