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
		// A null info leaves artist, album and year empty rather than null. Title and description
		// always come from the item.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoText();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
