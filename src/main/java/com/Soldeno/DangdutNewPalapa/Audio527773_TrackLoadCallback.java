package com.Soldeno.DangdutNewPalapa;

/**
 * Receives the lookup result for an item
 */
final class Audio527773_TrackLoadCallback implements TrackLoader.FetchListener
{

    final Audio527773 audio;
    final AudioItem item;

    Audio527773_TrackLoadCallback(Audio527773 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Forwards the result together with the item this listener was created for.
     */
    @Override
    public final void onResult(TrackResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // A later kept message overwrites an earlier one.
            audio.lastBadHtml = message;
        }
    }
}
