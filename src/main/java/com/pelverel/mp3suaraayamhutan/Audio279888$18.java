/*
 * Shows track info without a TrackInfo: removes dialog 3, takes title and description from the
 * item, blanks artist, album, year and shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279888$18 implements Runnable
{
	final Audio279888 owner;
	final AudioItem item;

	Audio279888$18(Audio279888 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio279888.access$5300(this.owner);
		Audio279888.access$5500(this.owner);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio279888.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
