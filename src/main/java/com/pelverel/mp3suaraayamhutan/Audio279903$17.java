/*
 * Takes the result of a track info lookup for one item, fills the owner's info fields from the
 * item and the result, and then closes dialog 3 and opens dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279903$17
        implements TrackInfoListener
{

    final Audio279903 owner;
    final AudioItem item;

    Audio279903$17(Audio279903 audio279903, AudioItem audioitem)
    {
        owner = audio279903;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
