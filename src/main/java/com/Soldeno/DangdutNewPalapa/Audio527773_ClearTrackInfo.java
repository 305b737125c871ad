/*
 * Runnable that, when run, removes dialog 3 from the held Audio527773 and then shows a long toast
 * saying track info is unavailable.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched
 */
final class Audio527773_ClearTrackInfo
    implements Runnable
{

    final Audio527773 audio;

    Audio527773_ClearTrackInfo(Audio527773 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	        			
    }
}
