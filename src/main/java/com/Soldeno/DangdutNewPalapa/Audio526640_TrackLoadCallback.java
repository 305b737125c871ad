/*
 * Errors are filtered by code: only -3 and -1 keep their message in the outer lastBadHtml, any
 * other code is dropped, and no error path calls showTrackInfo.
 */
package com.Soldeno.DangdutNewPalapa;

/**
 * Fetch callback bound to one item. A successful result goes to showTrackInfo.
 */
final class Audio526640_TrackLoadCallback
        implements TrackLoader.FetchListener
{
    final Audio526640 outer;
    final AudioItem item;

    Audio526640_TrackLoadCallback( Audio526640 outer, AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult( TrackResult result )
    {
        outer.showTrackInfo( item, result );
    }

    @Override
    public final void onError( String message, int code )
    {
        if ( code == -3 || code == -1 )
            outer.lastBadHtml = message;
    }
}
