/*
 * Fills the activity's info fields once a TrackInfoListener reports back, then shows dialog 2 in
 * place of dialog 3. A null result blanks artist, album and year; title and description always
 * come from the captured item.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576215$17
  implements TrackInfoListener
{
  final Audio576215 audio;
  final AudioItem item;

  Audio576215$17(Audio576215 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.showAdInsterstitial();
    this.audio.itemTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    // Cleared on both paths so no value from an earlier item remains.
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.enableTrackInfo();
    this.audio.showingInfo = true;
    this.audio.prepareTrackInfo();
    this.audio.showDialog(2);
  }
}
