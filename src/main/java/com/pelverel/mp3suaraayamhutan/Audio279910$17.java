/*
 * Takes the track info for one AudioItem, fills the outer Audio279910's trackInfo fields from it
 * and from the item, sets showingTrackInfo, and replaces dialog 3 with dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

/** Listener that shows the track info dialog once track info has been received */
final class Audio279910$17 implements TrackInfoListener{

    Audio279910$17(Audio279910 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio279910.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still leads to the dialog, with artist, album and year blank beside the
        // item's title and description.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio279910.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio279910.access$5500(outer);
        outer.showDialog(2);
    }

   
   
        final Audio279910   outer;
        final AudioItem item;
}
