/*
 * Closes dialog 3 and shows a toast with duration 1, which Toast treats as its long length, saying
 * that track info couldn't be fetched.
 */
package com.pelverel.mp3suaraayamhutan;

import android.widget.Toast;

final class Audio279903$19
        implements Runnable
{

    final Audio279903 owner;

    Audio279903$19(Audio279903 audio279903)
    {
        owner = audio279903;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
