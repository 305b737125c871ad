/*
 * Passes a fetched track result for one item to the outer object's showTrackInfo; an error keeps
 * only its reason text in lastBadHtml, and only for response codes -1 and -3.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio527778_TrackLoadCallback implements TrackLoader.FetchListener
{
  final Audio527778 outer;
  final AudioItem item;

  Audio527778_TrackLoadCallback(Audio527778 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String reason, int responseCode)
  {
    if ((responseCode == -3) || (responseCode == -1))
      this.outer.lastBadHtml = reason;
  }
}
