/*
 * Passes the stream info fetched for one item to the owner activity; errors with codes -3 and -1
 * keep their text in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279903$16
        implements HtmlFetchTask.Listener
{

    final Audio279903 owner;
    final AudioItem item;

    Audio279903$16(Audio279903 audio279903, AudioItem audioitem)
    {
        owner = audio279903;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any code other than -3 or -1 is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        owner.lastBadHtml = s;
    }
}
