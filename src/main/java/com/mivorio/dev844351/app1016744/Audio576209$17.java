/*
 * Fills the activity's track-info fields once a TrackInfoListener reports back, then shows dialog
 * 2 in place of dialog 3. A null result blanks artist, album and year, while title and description
 * always come from the captured item.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576209$17
  implements TrackInfoListener
{
  final Audio576209 audio;
  final AudioItem item;

  Audio576209$17(Audio576209 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.showAdInsterstitial();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Cleared on both paths so no value from an earlier item remains.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.enableTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfo();
    this.audio.showDialog(2);
  }
}
