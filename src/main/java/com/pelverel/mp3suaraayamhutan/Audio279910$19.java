/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279910$19 implements Runnable{

    Audio279910$19(Audio279910 Audio279910x)
    {
        outer = Audio279910x;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    
    
        final Audio279910   outer;
}
