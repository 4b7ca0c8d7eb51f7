/*
 * Receives the result of a stream metadata request for one audio item and passes it back to the
 * activity that owns it.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279891$16 implements StreamMetadataRequest.DialogListener {
	final Audio279891 activity;
	final AudioItem audioItem;
	
	Audio279891$16(Audio279891 arg1, AudioItem arg2) {
		super();
		activity = arg1;
		audioItem = arg2;
	}
	
	@Override
	public final void onSuccess(StreamMetadata metadata) {
		Audio279891.access$3300(activity, audioItem, metadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; any other error code is dropped.
		if((responseCode == -3) ||
				(responseCode == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
