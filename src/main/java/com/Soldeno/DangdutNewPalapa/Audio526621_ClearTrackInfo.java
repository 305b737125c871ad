/*
 * Closes dialog 3 of the given Audio526621 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class Audio526621_ClearTrackInfo implements Runnable {

    final Audio526621 outer;

    Audio526621_ClearTrackInfo(final Audio526621 outer) {
    	this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
