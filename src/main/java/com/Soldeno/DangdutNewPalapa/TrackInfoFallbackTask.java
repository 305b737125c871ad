package com.Soldeno.DangdutNewPalapa;

final class TrackInfoFallbackTask implements Runnable {

	final Audio526627 outer;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio526627 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This sets the same fields as a null-info result, but resetTrackInfoState runs here
		// before those fields are set.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
