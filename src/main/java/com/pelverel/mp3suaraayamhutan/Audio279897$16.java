/*
 * Listener for an HTML fetch tied to one audio item: a fetched ShoutcastInfo is passed with the
 * item to the activity through access$3300, and for error codes -3 and -1 the returned HTML is
 * kept in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279897$16
implements HtmlFetchTask.DialogListener {

    Audio279897$16(Audio279897 activity, AudioItem audioitem) {
        super();
    	outer = activity;
    	item = audioitem;
    }

    @Override
    public final void onFetched(ShoutcastInfo shoutcastinfo) {
        Audio279897.access$3300(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errcode) {
        switch (errcode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;

            case -2:
            default:
                break;
        }
    }

    final Audio279897 outer;
    final AudioItem item;
}
