/*
 * Fetch listener that passes a successful result, together with its item, to the activity's
 * showTrackInfo.
 */
package com.Soldeno.DangdutNewPalapa;

final class TrackLoadCallback implements TrackLoader.FetchListener {
        @Override
        public final void onResult(TrackResult result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -3 and -1 store the returned HTML in lastBadHtml; any other code leaves
            // the activity untouched.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = html;
            }
        }

        TrackLoadCallback(Audio527786 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        final Audio527786 activity;
        final AudioItem item;
    }
