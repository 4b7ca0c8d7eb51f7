/*
 * When run, removes dialog 3 and calls the outer access methods, then sets trackInfoTitle and
 * trackInfoDescription from the item with artist, album, year and shoutcast blank, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

/** Shows the track info dialog with only the item's own title and description */
final class Audio279910$18 implements Runnable{

    Audio279910$18(Audio279910 Audio279910x, AudioItem audioitem)
    {
        outer = Audio279910x;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio279910.access$5300(outer);
        Audio279910.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio279910.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    
    
        final Audio279910   outer;
        final AudioItem item;
}
