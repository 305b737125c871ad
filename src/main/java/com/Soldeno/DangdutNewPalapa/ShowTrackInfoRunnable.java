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
     * Opens the same info dialog without track info; every field except title and path is cleared,
     * so no earlier track's details remain.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio526613.access$5300(audio);
        Audio526613.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoSubtitle = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoNote = "";
        audio.infoPath = item.path;
        Audio526613.access$5100(audio);
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
