package com.Soldeno.DangdutNewPalapa;

final class Audio526621$16 implements TrackLoader.FetchListener {

    final Audio526621 outer;
    final AudioItem val$item;

    Audio526621$16(final Audio526621 outer, final AudioItem item) {
    	this.outer = outer;
    	this.val$item = item;
    }

    @Override
    public final void onTrackFetched(final TrackResult trackResult) {
        // The item is the one captured when this listener was created, not whatever is selected
        // when the fetch completes.
        Audio526621.access$3300(outer, val$item, trackResult);
    }

    @Override
    public final void onFetchError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message. Any other code leaves fetchError as it was.
        if ((errorCode == -3) || (errorCode == -1))
            outer.fetchError = errorMessage;
    }
}
