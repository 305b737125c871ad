/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.Soldeno.DangdutNewPalapa;

final class MetadataFailure implements Runnable {
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // Here resetTrackInfoState runs before the fields are filled.
            activity.resetTrackInfoState();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
            activity.refreshTrackInfoText();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        MetadataFailure(Audio527786 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        final Audio527786 activity;
        final AudioItem item;
    }
