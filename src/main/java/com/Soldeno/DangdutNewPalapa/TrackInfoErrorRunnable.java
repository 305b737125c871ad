package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

/* package */final class TrackInfoErrorRunnable implements Runnable
{
    final Audio526613 audio;


    /* package */TrackInfoErrorRunnable(Audio526613 theAudio)
    {
        audio = theAudio;
    }


    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast; no info dialog opens.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
