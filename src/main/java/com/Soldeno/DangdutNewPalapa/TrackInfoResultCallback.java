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
     * artist, album and year instead of keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(2);
    }
}
