package com.Soldeno.DangdutNewPalapa;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class Audio527773_MetadataFailure
    implements Runnable
{

    final Audio527773 audio;
    final AudioItem item;

    Audio527773_MetadataFailure(Audio527773 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
        
    }
    
    @Override
    public final void run() {
        // Same steps as the track info callback but without lookup data; only title and
        // description come from the item.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // no track info: leave the other fields empty
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoText();						
        audio.showingTrackInfo = true;
        // Fields are set first so the dialog opens showing them.
        audio.showDialog(2);
    }
}
