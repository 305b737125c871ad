/*
 * A Runnable that removes dialog 3 from the Audio527784 activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class Audio527784_ClearTrackInfo implements Runnable {

    final Audio527784 activity;

    Audio527784_ClearTrackInfo(Audio527784 audio527784) {
        this.activity = audio527784;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
