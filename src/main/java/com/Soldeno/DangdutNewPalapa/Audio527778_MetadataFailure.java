package com.Soldeno.DangdutNewPalapa;

/**
 * Fallback that shows only the item's title and description. Unlike the callback version,
 * resetTrackInfoState runs before the fields are set.
 */
final class Audio527778_MetadataFailure
  implements Runnable
{
  final Audio527778 outer;
  final AudioItem item;

  Audio527778_MetadataFailure(Audio527778 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.resetTrackInfoState();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoText();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
