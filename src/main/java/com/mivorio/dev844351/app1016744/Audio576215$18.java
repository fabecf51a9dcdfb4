/*
 * Runnable that shows the info dialog for an item without fetched tags: it removes dialog 3,
 * blanks every tag field except title and description, and shows dialog 2.
 */
package com.mivorio.dev844351.app1016744;

final class Audio576215$18
  implements Runnable
{
  final Audio576215 audio;
  final AudioItem item;

  Audio576215$18(Audio576215 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.showAdInsterstitial();
    // Here prepareTrackInfo runs before the fields are set.
    this.audio.prepareTrackInfo();
    this.audio.itemTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.enableTrackInfo();
    this.audio.showingInfo = true;
    this.audio.showDialog(2);
  }
}
