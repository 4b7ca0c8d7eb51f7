/*
 * On track info, removes dialog 3 and fills the owner's trackInfo fields from the item and the
 * TrackInfo. Artist, album and year are blanked when info is null, and the shoutcast text is
 * always blank. It then sets showingTrackInfo and shows dialog 2.
 */
package com.pelverel.mp3suaraayamhutan;

final class Audio279888$17 implements TrackInfoListener
{
	final Audio279888 owner;
	final AudioItem item;

	Audio279888$17(Audio279888 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);
		Audio279888.access$5300(this.owner);
		this.owner.trackInfoTitle = item.title;
		if (info != null)
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio279888.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio279888.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
