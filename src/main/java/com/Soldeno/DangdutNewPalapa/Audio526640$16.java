package com.Soldeno.DangdutNewPalapa;

/**
 * Fetch callback bound to one item. A successful result goes to prepareTrackInfo.
 */
final class Audio526640$16
        implements TrackLoader.FetchListener
{
    final Audio526640 outer;
    final AudioItem item;

    Audio526640$16( Audio526640 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult( TrackResult result )
    {
        outer.prepareTrackInfo( item, result );
    }

    @Override
    public final void onError( String message, int code )
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
        if ( code == -3 || code == -1 )
            outer.lastBadHtml = message;
    }
}
