/*
 * Runnable that removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class Audio526640_ClearTrackInfo
        implements Runnable
{
    final Audio526640 outer;

    Audio526640_ClearTrackInfo( Audio526640 outer )
    {
        this.outer = outer;
    }

    @Override
    public final  void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
