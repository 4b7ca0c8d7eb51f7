/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279911$19 implements Runnable {

    Audio279911$19(Audio279911 activity) { 
		
		audio = activity;
        
	}

	@Override
	public final void run() {
		
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio279911 audio;
	 
}
