package com.Soldeno.DangdutNewPalapa;

/* package */final class ShowTrackInfoRunnable implements Runnable
{
    final Audio526613 audio;
    final AudioItem item;


    /* package */ShowTrackInfoRunnable(Audio526613 theAudio, AudioItem theItem)
    {
        audio = theAudio;
        item = theItem;
    }


    /**
     * Opens the same info dialog without track info; every field except title and description is cleared,
     * so no earlier track's details remain.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
