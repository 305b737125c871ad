package com.Soldeno.DangdutNewPalapa;

/* package */final class TrackInfoResultCallback implements TrackInfoCallback
{
    final Audio526613 audio;
    final AudioItem item;


    /* package */TrackInfoResultCallback(Audio526613 theAudio, AudioItem theItem)
    {
        audio = theAudio;
        item = theItem;
    }


    /**
     * Every info field is overwritten before showDialog(2), so a null trackInfo gives an empty
     * subtitle, details and extra instead of keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio526613.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoSubtitle = trackInfo.subtitle;
            audio.infoDetails = trackInfo.details;
            audio.infoExtra = trackInfo.extraInfo;
        }
        else
        {
            audio.infoSubtitle = "";
            audio.infoDetails = "";
            audio.infoExtra = "";
        }
        audio.infoNote = "";
        audio.infoPath = item.path;
        Audio526613.access$5100(audio);
        audio.infoDialogShown = true;
        Audio526613.access$5500(audio);
        audio.showDialog(2);
    }
}
