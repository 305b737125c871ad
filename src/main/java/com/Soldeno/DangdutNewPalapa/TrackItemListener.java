package com.Soldeno.DangdutNewPalapa;

/* package */final class TrackItemListener implements TrackLoader.FetchListener
{
    final Audio526613 audio;
    final AudioItem item;


    /* package */TrackItemListener(Audio526613 theAudio, AudioItem theItem)
    {
        audio = theAudio;
        item = theItem;
    }


    @Override
    public final void onResult(final TrackResult result)
    {
        audio.showTrackInfo(item, result);
    }


    @Override
    public final void onError(String message, int type)
    {
        // Only error types -3 and -1 record the message; any other type is ignored and
        // lastBadHtml keeps its previous value.
        if (type == -3 || type == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
