/*
 * Forwards ShoutcastInfoFetcher callbacks to the activity: loaded metadata goes to
 * onShoutcastInfoLoaded together with the item that started the fetch, and the dialog result
 * decides whether the returned html is stored in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

import android.content.DialogInterface;

final class TrackInfoDialogListener extends Object implements ShoutcastInfoFetcher.DialogListener {
    final Audio279893 audio;

    final AudioItem item;

    TrackInfoDialogListener(Audio279893 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }


    @Override
    public final void onInfoLoaded(
        ShoutcastInfo metadata)
    {
        audio.onShoutcastInfoLoaded(item, metadata);
    }

    @Override
    public final void onDialogResult(
        String html,
        int dialogId)
    {
        // Only the positive and neutral results keep the html.
        switch (dialogId) {
            // Any other dialog id leaves lastBadHtml unchanged.
            case DialogInterface.BUTTON_POSITIVE :
            case DialogInterface.BUTTON_NEUTRAL :
                audio.lastBadHtml = html;
                break;			
        }
    }
}
