package com.pelverel.mp3suaraayamhutan;

final class Audio279903$18
        implements Runnable
{

    final Audio279903 owner;
    final AudioItem item;

    Audio279903$18(Audio279903 audio279903, AudioItem audioitem)
    {
        owner = audio279903;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio279903.access$5300(owner);
        Audio279903.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio279903.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
