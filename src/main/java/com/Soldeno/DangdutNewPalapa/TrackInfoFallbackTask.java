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
		// This sets the same fields as a null-info result, but prepareTrackInfoDialog runs here
		// before those fields are set.
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
