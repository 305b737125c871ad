/*
 * Passes each fetch result, along with the item it was fetched for, to the activity's
 * showTrackInfoOnUi for display.
 */
package com.Soldeno.DangdutNewPalapa;

final class TrackLoadListener implements TrackLoader.FetchListener {

	final Audio526627 outer;
	final AudioItem item;

	TrackLoadListener(Audio526627 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfoOnUi(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		/* Remember the message for codes -1 and -3 */
		if(code == -3 || code == -1) {
			// Overwrites any earlier stored message; errors with any other code leave lastBadHtml
			// unchanged and produce no output.
			outer.lastBadHtml = message;
		}
	}
}
