/*
 * Passes HtmlFetchTask results for one item back to Audio279889: shoutcast info is shown for that
 * item, and response data is stored as lastHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279889$16 implements HtmlFetchTask.Listener {
	final Audio279889 audio;
	final AudioItem item;

	Audio279889$16(Audio279889 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo o) {
		this.audio.showTrackInfo(this.item, o);
	}

	@Override
	public final void onResponse(String data, int i) {
		// Only codes -3 and -1 keep the data; any other code leaves lastHtml unchanged.
		if (-3 == i || -1 == i) {
			this.audio.lastHtml = data;
		}
	}
}
