/*
 * Removes dialog 3 from an Audio526636 and shows the unable_to_get_track_info string as a long
 * toast on it.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

    final Audio526636 audio;

    UnableToGetTrackInfoTask(Audio526636 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
