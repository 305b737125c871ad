/*
 * Runnable tied to an Audio527786 activity that removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class ClearTrackInfo implements Runnable {
        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ClearTrackInfo(Audio527786 activity) {
            this.activity = activity;
        }

        final Audio527786 activity;
    }
