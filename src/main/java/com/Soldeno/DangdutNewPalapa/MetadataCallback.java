package com.Soldeno.DangdutNewPalapa;

final class MetadataCallback implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(TrackInfo result) {
            // All info fields are cleared and refilled, so nothing from a previous track remains.
            // A null result gives empty strings, not nulls. Title and description always come from
            // the item.
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.infoTitle = item.title;
            if (result != null) {
                this$0.infoArtist = result.artist;
                this$0.infoAlbum = result.album;
                this$0.infoYear = result.year;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoYear = "";
            }

            this$0.infoShoutcast = "";
            this$0.infoDescription = item.description;
            this$0.refreshTrackInfoText();
            this$0.showingTrackInfo = true;
            this$0.resetTrackInfoState();
            this$0.showDialog(2);
        }

        MetadataCallback(Audio527786 activity, AudioItem audioItem) {
            this$0 = activity;
            item = audioItem;
        }

        final Audio527786 this$0;
        final AudioItem item;
    }
