/*
 * Failure path for one item: removes dialog 3, clears and resets the outer track info, fills only
 * title and description from the item with empty strings elsewhere, then opens dialog 2. Unlike
 * the success callback, resetTrackInfoState runs before the fields are set rather than after.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio526640_MetadataFailure
        implements Runnable
{
    final Audio526640 outer;
    final AudioItem item;

    Audio526640_MetadataFailure( Audio526640 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final  void run()
    {
        outer.removeDialog( 3 );
        outer.clearTrackInfo();
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
