package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class Audio527784_ClearTrackInfo implements Runnable {

    final Audio527784 this$0;

    Audio527784_ClearTrackInfo(Audio527784 audio527784) {
        this.this$0 = audio527784;
    }

    /**
     * Closes dialog 3 and tells the user no track info was fetched.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
