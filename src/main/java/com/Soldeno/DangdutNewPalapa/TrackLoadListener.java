package com.Soldeno.DangdutNewPalapa;

final class TrackLoadListener implements TrackFetcher.FetchListener {

	final Audio526627 outer;
	final AudioItem item;

	TrackLoadListener(Audio526627 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.handleFetchResult(item, result);
	}

	/**
	 * Other codes are ignored. A later message with code -1 or -3 overwrites an earlier one.
	 */
	@Override
	public final void onMessage(String message, int code) {
		/* Remember the message for codes -1 and -3 */
		if(code == -3 || code == -1) {
			outer.fetchErrorMessage = message;
		}
	}
}
