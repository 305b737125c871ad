package com.Soldeno.DangdutNewPalapa;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio526627 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio526627 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// A null info leaves artist, album and genre empty rather than null. Title and description
		// always come from the item.
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.trackTitle = item.title;
		if(info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
