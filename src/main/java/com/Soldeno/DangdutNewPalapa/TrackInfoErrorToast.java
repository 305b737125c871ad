/*
 * Closes dialog 3 on the given Audio526627 activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.Soldeno.DangdutNewPalapa;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio526627 outer;

	TrackInfoErrorToast(Audio526627 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
