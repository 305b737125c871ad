/*
 * Receives the track info lookup for one item and fills the outer activity's track info fields,
 * then replaces dialog 3 with dialog 2. Artist, album and year come from the result, or are empty
 * strings when the result is null. Title and description always come from the bound item, and the
 * shoutcast field is always emptied.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio526640_MetadataCallback
        implements TrackInfoCallback
{
    final Audio526640 outer;
    final AudioItem item;

    Audio526640_MetadataCallback( Audio526640 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final  void onTrackInfo( TrackInfo result )
    {
        outer.removeDialog( 3 );
        // clearTrackInfo runs before any assignment, so no value from an earlier item can remain.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if ( result != null )
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before the dialog opens so it shows them.
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog( 2 );
    }
}
