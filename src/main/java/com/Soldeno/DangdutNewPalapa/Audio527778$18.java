package com.Soldeno.DangdutNewPalapa;

/**
 * Fallback that shows only the item's title and description. Unlike the callback version, the menu
 * is updated before the fields are set.
 */
final class Audio527778$18
  implements Runnable
{
  final Audio527778 outer;
  final AudioItem item;

  Audio527778$18(Audio527778 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio527778.resetTrackInfoState(this.outer);
    Audio527778.updateTrackInfoMenu(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio527778.refreshTrackInfoView(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
