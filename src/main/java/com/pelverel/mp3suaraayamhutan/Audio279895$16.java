/*
 * Relays an HtmlFetchTask result for one captured AudioItem back to the Audio279895 activity.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279895$16 implements HtmlFetchTask.Listener {
    final Audio279895 outer;
	final AudioItem item;

	Audio279895$16(Audio279895 activity, AudioItem value) {
        this.outer = activity;
		this.item = value;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int reqCode) {
		// Only these two request codes keep the HTML in lastBadHtml; other errors are ignored.
		if ((reqCode == -3) || (reqCode == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
}
