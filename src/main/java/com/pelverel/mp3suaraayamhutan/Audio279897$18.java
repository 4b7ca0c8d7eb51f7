/*
 * Runnable that shows dialog 2 for one audio item without fetched track info, taking title and
 * description from the item and leaving every other field blank.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279897$18
implements Runnable {

    Audio279897$18(Audio279897 activity, AudioItem audioitem) {
        super();
    	outer = activity;
    	item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgressDialog();
        // updateTrackInfos runs before the fields are reset, so it sees the previous values;
        // initializeTrackInfos later sees the new ones.
        outer.updateTrackInfos();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initializeTrackInfos();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio279897 outer;
    final AudioItem item;
}
