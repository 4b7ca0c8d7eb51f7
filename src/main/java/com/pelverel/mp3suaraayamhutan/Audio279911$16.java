/*
 * Receives HtmlFetchTask callbacks for one AudioItem: metadata goes to the activity's
 * showTrackInfo, and a filename reported with status -3 or -1 is stored in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279911$16 implements HtmlFetchTask.DialogListener {

    Audio279911$16(Audio279911 activity, AudioItem item) {		
		
		audio = activity;
        this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFilenameStatus(String filename, int statusCode) {
		if ( statusCode == -3 || statusCode == -1 )
			audio.lastBadHtml = filename;
	}

	final Audio279911 audio;
	final AudioItem item;
	 
}
