/*
 * Handles track info arriving for one audio item by closing dialog 3 and the progress dialog,
 * filling the activity's track-info fields, and then showing dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279897$17
implements TrackInfoListener {

    Audio279897$17(Audio279897 activity, AudioItem audioitem) {
        super();
    	outer = activity;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgressDialog();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked; title and
        // description always come from the item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before initializeTrackInfos and updateTrackInfos run, so both see the
        // new values.
        outer.initializeTrackInfos();
        outer.showingTrackInfo = true;
        outer.updateTrackInfos();
        outer.showDialog(2);
    }

    final Audio279897 outer;
    final AudioItem item;
}
