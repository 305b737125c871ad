/*
 * Removes the track-info progress dialog, id 3, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class Audio527778_ClearTrackInfo
  implements Runnable
{
  final Audio527778 outer;

  Audio527778_ClearTrackInfo(Audio527778 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
