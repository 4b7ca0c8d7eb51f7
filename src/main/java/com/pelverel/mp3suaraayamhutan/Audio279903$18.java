/*
 * Runs in place of a track info lookup: closes dialog 3 and shows dialog 2 with only the item's
 * title and description, leaving the other fields empty.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279903$18
        implements Runnable
{

    final Audio279903 owner;
    final AudioItem item;

    Audio279903$18(Audio279903 audio279903, AudioItem audioitem)
    {
        owner = audio279903;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
