package com.Soldeno.DangdutNewPalapa;

final class Audio527778$16 implements TrackLoader.FetchListener
{
  final Audio527778 outer;
  final AudioItem item;

  Audio527778$16(Audio527778 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackResult result)
  {
    Audio527778.showTrackInfo(this.outer, this.item, result);
  }

  @Override
  public final void onTrackLoadError(String reason, int responseCode)
  {
    // Only codes -3 and -1 keep the reason text in lastBadHtml. Other errors are ignored here.
    if ((responseCode == -3) || (responseCode == -1))
      this.outer.lastBadHtml = reason;
  }
}
