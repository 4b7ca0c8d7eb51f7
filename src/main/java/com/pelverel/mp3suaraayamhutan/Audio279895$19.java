/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279895$19 implements Runnable {
    final Audio279895 outer;

	Audio279895$19(Audio279895 activity) {
        this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
