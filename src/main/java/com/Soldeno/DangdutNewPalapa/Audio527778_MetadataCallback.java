/*
 * Receives fetched track metadata for one audio item and shows it through the outer Audio527778
 * object: it removes dialog 3, fills the track-info fields, refreshes the text and shows dialog 2.
 */
package com.Soldeno.DangdutNewPalapa;

final class Audio527778_MetadataCallback
  implements TrackInfoCallback
{
  final Audio527778 outer;
  final AudioItem item;

  Audio527778_MetadataCallback(Audio527778 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // With no info, artist, album and year become empty strings; the title and description always
    // come from the item.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoText();
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoState();
    this.outer.showDialog(2);
  }
}
