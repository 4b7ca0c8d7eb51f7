/*
 * Listener for an HtmlFetchTask tied to one AudioItem: received info goes with the item to the
 * owner's access$3300, and for statuses -3 and -1 the fetched HTML is kept in lastBadHtml.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279888$16 implements HtmlFetchTask.Listener
{
	final Audio279888 owner;
	final AudioItem item;

	Audio279888$16(Audio279888 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		Audio279888.access$3300(this.owner, item, info);
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if (status == -3 || status == -1) this.owner.lastBadHtml = html;
	}
}
