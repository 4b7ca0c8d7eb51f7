/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279897$19
implements Runnable {

    Audio279897$19(Audio279897 activity) {
        super();
    	outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio279897 outer;
}
