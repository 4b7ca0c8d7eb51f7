/*
 * Listener for a Shoutcast info lookup on one AudioItem: it keeps the HTML from error types -1 and
 * -3 on the activity and passes a successful result to Audio279906.showShoutcastInfo.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279906$16 implements ShoutcastInfoLoader.DialogListener {
	final Audio279906 this$0;
	final AudioItem item;
	
	Audio279906$16(final Audio279906 audio, final AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void onError(String html, int errorType) {
		switch(errorType) {
		default:
			break;
		case -1: 
		case -3:
			this$0.lastBadHtml = html;
			break;
		}
	}
	
	@Override
	public final void onResult(ShoutcastInfo newSCI) {
		Audio279906.showShoutcastInfo(this$0, item, newSCI);
	}
}
