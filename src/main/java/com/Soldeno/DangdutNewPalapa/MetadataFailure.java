package com.Soldeno.DangdutNewPalapa;

final class MetadataFailure implements Runnable {
        @Override
        public final void run() {
            // Shows the info dialog with only the item's title and description. Here
            // resetTrackInfoState runs before the fields are filled.
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.resetTrackInfoState();
            this$0.infoTitle = item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
            this$0.infoShoutcast = "";
            this$0.infoDescription = item.description;
            this$0.refreshTrackInfoText();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        MetadataFailure(Audio527786 activity, AudioItem audioItem) {
            this$0 = activity;
            item = audioItem;
        }

        final Audio527786 this$0;
        final AudioItem item;
    }
