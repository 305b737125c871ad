package com.Soldeno.DangdutNewPalapa;

final class Audio526621_TrackLoadCallback implements TrackLoader.FetchListener {

    final Audio526621 outer;
    final AudioItem item;

    Audio526621_TrackLoadCallback(final Audio526621 outer, final AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        // The item is the one captured when this listener was created, not whatever is selected
        // when the fetch completes.
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml as it was.
        if ((errorCode == -3) || (errorCode == -1))
            outer.lastBadHtml = errorMessage;
    }
}
