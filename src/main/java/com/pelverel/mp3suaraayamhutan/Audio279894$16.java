/*
 * Hands a fetched result for one audio item to the activity's track-info display; on error codes
 * -1 or -3 it stores the title in the activity.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279894$16 implements HtmlFetchTask.Listener {
	final Audio279894 activity;
	final AudioItem audioItem;
	Audio279894$16(Audio279894 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String title, int error) {
		// Every other error code falls through the switch and is ignored.
		switch(error){
			case -1:
			case -3:
				activity.lastBadHtml = title;
				break;
		}
	}
}
