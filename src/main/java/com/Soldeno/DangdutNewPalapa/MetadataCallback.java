/*
 * Track-info callback that fills the activity's info fields from the result and the item it was
 * built with, removes dialog 3 and shows dialog 2.
 */
package com.Soldeno.DangdutNewPalapa;

final class MetadataCallback implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(TrackInfo result) {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings; the title and description always come from the item.
            if (result != null) {
                activity.infoArtist = result.artist;
                activity.infoAlbum = result.album;
                activity.infoYear = result.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }

            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
            activity.refreshTrackInfoText();
            activity.showingTrackInfo = true;
            // resetTrackInfoState runs after the fields and showingTrackInfo are set, which is the
            // reverse of the order in MetadataFailure.
            activity.resetTrackInfoState();
            activity.showDialog(2);
        }

        MetadataCallback(Audio527786 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        final Audio527786 activity;
        final AudioItem item;
    }
