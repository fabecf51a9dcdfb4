/*
 * Runnable that shows the track-info dialog for an item without fetched tags: it removes dialog 3,
 * blanks every tag field except title and description, and shows dialog 2.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576209$18
  implements Runnable
{
  final Audio576209 audio;
  final AudioItem item;

  Audio576209$18(Audio576209 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.showAdInsterstitial();
    // Unlike the listener path, prepareTrackInfo runs here before the fields are set.
    this.audio.prepareTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.enableTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
